/*
 * Maps every index to the same constant string key, ignoring the index.
 */
package com.peldavo.claw.pages.discover.view

internal object DiscoverAgentRowKey: (Int) -> Any {
    override fun invoke(
        index: Int
    ): Any = "discover_agent_row"
}
