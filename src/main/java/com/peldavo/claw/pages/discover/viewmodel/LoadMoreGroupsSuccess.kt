/*
 * Handles a successful group load-more for the category still selected, then clears the loading
 * flag and saves the cache; results for a category no longer selected are dropped.
 */
package com.peldavo.claw.pages.discover.viewmodel

import com.peldavo.claw.pages.discover.api.DiscoverCommunityPayload

internal class LoadMoreGroupsSuccess(
    private val requestCategory: String,
    private val viewModel: DiscoverViewModel,
) : (DiscoverCommunityPayload) -> Unit {
    override fun invoke(payload: DiscoverCommunityPayload) {
        if (requestCategory != viewModel.selectedCategory) return
        // An empty team list is passed with append set, so only the payload's total, page and page
        // size are handed over here.
        viewModel.applyDiscoverTeamPage(
            teams = emptyList(),
            teamTotal = payload.teamTotal,
            teamPage = payload.teamPage,
            teamPageSize = payload.teamPageSize,
            append = true,
        )
        // Claim states are normalized against the view model's current agentTeams after the page
        // update and before the cache is written.
        viewModel.normalizeTeamClaimStates(viewModel.agentTeams)
        viewModel.isLoadingMoreDiscoverGroups = false
        viewModel.persistDiscoverCache()
    }
}
