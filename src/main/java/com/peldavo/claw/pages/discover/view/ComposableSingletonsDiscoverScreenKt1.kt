/*
 * Holds one shared lazy-list item lambda that shows the localized empty-agents tip, created once
 * and reused on every composition.
 */
package com.peldavo.claw.pages.discover.view

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.peldavo.claw.R

internal object ComposableSingletonsDiscoverScreenKt {
    public val lambda1: @Composable LazyItemScope.() -> Unit = {
        EmptySectionTip(stringResource(R.string.pages_discover_empty_agents))
    }
}
