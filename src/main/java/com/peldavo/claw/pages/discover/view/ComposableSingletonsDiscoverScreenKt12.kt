/*
 * Holds one shared lazy-list item lambda that renders the localized AI group section title through
 * SectionTitle, reused across compositions.
 */
package com.peldavo.claw.pages.discover.view

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.peldavo.claw.R

internal object ComposableSingletonsDiscoverScreenKt12 {
    public val lambda2: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(stringResource(R.string.pages_discover_ai_group_title))
    }
}
