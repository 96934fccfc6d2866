/*
 * Shows the empty-agents tip in a lazy list item by passing the localized message from resources
 * to EmptySectionTip.
 */
package com.peldavo.claw.pages.discover.view

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.peldavo.claw.R

@Composable
internal fun DiscoverEmptyAgentsItem(scope: LazyItemScope) {
    EmptySectionTip(stringResource(R.string.pages_discover_empty_agents))
}
