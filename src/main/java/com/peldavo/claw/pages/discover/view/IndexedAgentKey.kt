/*
 * Adapts a two-argument key function to lookups by index alone by fetching the card at that index.
 */
package com.peldavo.claw.pages.discover.view

import com.peldavo.claw.pages.discover.model.DiscoverAgentCard

private class IndexedAgentKey(
    private val key: (Int, DiscoverAgentCard) -> Any,
    private val items: List<DiscoverAgentCard>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
