/*
 * Fills a lazy list item with a LoadingView that spans the full width at a fixed 180 dp height.
 */
package com.peldavo.claw.pages.discover.view

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.peldavo.claw.common.ui.LoadingView

@Composable
internal fun DiscoverLoadingItem(scope: LazyItemScope) {
    // The fixed height keeps the item's size independent of whatever LoadingView draws inside it.
    LoadingView(
        modifier = Modifier
            .fillMaxWidth()
            .height(180.dp),
    )
}
