/*
 * Holds one shared lazy-list item lambda showing the empty-agents tip, using the same string
 * resource as lambda1 in ComposableSingletonsDiscoverScreenKt.
 */
package com.peldavo.claw.pages.discover.view

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.peldavo.claw.R

internal object ComposableSingletonsDiscoverScreenKt14 {
    public val lambda4: @Composable LazyItemScope.() -> Unit = {
        EmptySectionTip(stringResource(R.string.pages_discover_empty_agents))
    }
}
