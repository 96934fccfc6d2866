package com.peldavo.claw.pages.discover.view

import com.peldavo.claw.pages.discover.model.DiscoverAgentCard

private class IndexedAgentContentType(
    private val items: List<DiscoverAgentCard>,
) : (Int) -> Any {
    // Every agent card shares one content type.
    override fun invoke(index: Int): Any {
        // Indexing still runs, so an out-of-range index throws instead of returning a type.
        items[index]
        return "discover_agent_background"
    }
}
