/*
 * Applies a full Discover refresh result: an optional community payload resets team paging and
 * personal agents, then the agent page replaces the list, loading ends and the cache is saved.
 */
package com.peldavo.claw.pages.discover.viewmodel

import com.peldavo.claw.pages.discover.api.DiscoverCommunityPayload
import com.peldavo.claw.pages.discover.model.DiscoverAgentPage

internal class RefreshSuccess(
    private val requestId: Long,
    private val viewModel: DiscoverViewModel,
    private val requestCategory: String,
) : (Pair<DiscoverCommunityPayload?, DiscoverAgentPage>) -> Unit {
    override fun invoke(pair: Pair<DiscoverCommunityPayload?, DiscoverAgentPage>) {
        val (communityPayload, page) = pair
        // Ignore results of an outdated refresh or of a category that is no longer selected.
        if (requestId != viewModel.discoverRefreshRequestId || requestCategory != viewModel.selectedCategory) return
        // A null community payload leaves team paging, personal agents and AI group state
        // untouched; only the agent page below is applied.
        communityPayload?.let { payload ->
            viewModel.applyDiscoverTeamPage(
                teams = emptyList(),
                teamTotal = payload.teamTotal,
                teamPage = payload.teamPage,
                teamPageSize = payload.teamPageSize,
                append = false,
            )
            // Personal agents pass through applyClaimedFlags before being stored, and deploy
            // states are then synced from that stored list.
            viewModel.personalAgents = payload.personalAgents.let(viewModel::applyClaimedFlags)
            viewModel.clearDiscoverAiGroupState(cancelPolling = true)
            viewModel.syncPersonalAgentDeployStates(viewModel.personalAgents)
        }
        viewModel.applyDiscoverPage(page, append = false)
        viewModel.isDiscoverLoading = false
        // Persisting comes last so the cache is written after both the team and agent updates.
        viewModel.persistDiscoverCache()
    }
}
