/*
 * Loads the chat's forward targets in two stages, both guarded by a request token. First it
 * publishes a snapshot built from the seed conversations alone. It then fetches conversations,
 * friends, groups, teams and lobsters, filters them to personal items, and publishes a fuller
 * snapshot. Each stage checks that viewModel.forwardTargetLoadToken still equals the token given
 * at construction, so a newer load discards an older one's results. Both stages persist the
 * forward-targets cache after updating the view model fields.
 */
package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.model.buildForwardTargetConversationsSnapshot
import com.peldavo.claw.pages.teams.model.TeamLobsterVisibility

internal class ForwardTargetLoadHandler(private val requestToken: Long, private val viewModel: ChatViewModel) : (ChatViewModel.ForwardTargetLoadSeed) -> Unit {
    override fun invoke(value: ChatViewModel.ForwardTargetLoadSeed) {
        val seed = value

        val requestToken = requestToken
        // A newer load has been started; drop this one.
        if (requestToken != viewModel.forwardTargetLoadToken) return
        // The seed stage passes empty lists for the fetched conversations, friends and groups, so
        // this snapshot reflects only the seed conversations; forwardCreateChatCandidates is not
        // updated here.
        val seedSnapshot = buildForwardTargetConversationsSnapshot(
            seed.conversations,
            emptyList(),
            emptyList(),
            emptyList(),
            viewModel.state.conversationId,
            viewModel.state.conversationType
        )
        viewModel.forwardConversations = seedSnapshot.allConversations
        viewModel.forwardCreateGroupCandidates = seedSnapshot.createGroupCandidates
        viewModel.forwardTargetsLoaded = true
        viewModel.persistForwardTargetsCache()
        // Each fetch fails on its own: conversations, friends and groups fall back to empty lists,
        // while teams and lobsters fall back to the seed values so the personal filtering still
        // has data.
        viewModel.launchRequest(showLoading = false, block = {
            val userId = AuthState.userId()
            val conversations = runCatching { viewModel.api.getConversations(userId) }.getOrElse { emptyList() }
            val friends = runCatching { viewModel.api.getFriends(userId) }.getOrElse { emptyList() }
            val groups = runCatching { viewModel.api.getGroups(userId) }.getOrElse { emptyList() }
            val teams = runCatching { viewModel.api.getTeams(userId) }.getOrElse { seed.teams }
            val lobsters = runCatching { viewModel.api.getLobsters(userId) }.getOrElse { seed.lobsters }
            buildForwardTargetConversationsSnapshot(
                TeamLobsterVisibility.filterPersonalConversations(
                    seed.conversations,
                    teams = teams,
                    lobsters = lobsters
                ),
                TeamLobsterVisibility.filterPersonalConversations(
                    conversations,
                    teams = teams,
                    lobsters = lobsters
                ),
                TeamLobsterVisibility.filterPersonalFriends(friends, teams),
                groups,
                viewModel.state.conversationId,
                viewModel.state.conversationType
            )
        }, onSuccess = onSuccess@ { snapshot ->
            val requestToken = requestToken
            // Checked again after the network wait, since a newer load may have started in the
            // meantime.
            if (requestToken != viewModel.forwardTargetLoadToken) return@onSuccess
            viewModel.forwardConversations = snapshot.allConversations
            viewModel.forwardCreateChatCandidates = snapshot.createChatCandidates
            viewModel.forwardCreateGroupCandidates = snapshot.createGroupCandidates
            viewModel.forwardTargetsLoaded = true
            viewModel.persistForwardTargetsCache()
        })

    }
}
