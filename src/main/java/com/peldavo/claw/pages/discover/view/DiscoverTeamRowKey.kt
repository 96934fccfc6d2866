/*
 * Maps every index to the same constant string key, ignoring the index.
 */
package com.peldavo.claw.pages.discover.view

internal object DiscoverTeamRowKey: (Int) -> Any {
    override fun invoke(
        index: Int
    ): Any = "discover_team_row"
}
