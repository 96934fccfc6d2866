/*
 * Renders the card at an index as a feed card that is never in the using state and has an empty
 * start handler.
 */
package com.peldavo.claw.pages.discover.view

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.peldavo.claw.pages.discover.model.DiscoverAgentCard

private class IndexedAgentItem(
    private val items: List<DiscoverAgentCard>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        DiscoverAgentFeedCard(
            agent = items[index],
            using = false,
            onStart = { },
        )
    }
}
