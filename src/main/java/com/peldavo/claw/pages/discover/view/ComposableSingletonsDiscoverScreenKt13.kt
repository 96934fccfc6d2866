/*
 * Holds one shared lazy-list item lambda that shows the localized tip used when the AI group
 * section has nothing to list.
 */
package com.peldavo.claw.pages.discover.view

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.peldavo.claw.R

internal object ComposableSingletonsDiscoverScreenKt13 {
    public val lambda3: @Composable LazyItemScope.() -> Unit = {
        EmptySectionTip(stringResource(R.string.pages_discover_empty_ai_groups))
    }
}
