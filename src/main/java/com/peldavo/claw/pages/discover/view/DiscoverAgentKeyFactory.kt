/*
 * Builds a list item key for an agent card as the prefix, an underscore, then the card's stable
 * key.
 */
package com.peldavo.claw.pages.discover.view

import com.peldavo.claw.pages.discover.model.DiscoverAgentCard

@Suppress("FunctionName")
internal class DiscoverAgentKeyFactory(
    private val keyPrefix: String,
) : (Int, DiscoverAgentCard) -> Any {
    override fun invoke(index: Int, agent: DiscoverAgentCard): Any =
        "${keyPrefix}_${discoverAgentStableKey(index, agent)}"
}
