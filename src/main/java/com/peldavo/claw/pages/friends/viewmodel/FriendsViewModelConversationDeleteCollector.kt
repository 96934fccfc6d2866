/*
 * Prunes the view model's contact state when a conversation is deleted. A lobster deletion drops
 * the friends whose account matches the deleted conversation id. A group deletion drops the
 * matching groups, then rebuilds the team list from the remaining groups and trims the per-team
 * agent map to the teams that are still present. Other conversation types are ignored, and the
 * contacts cache is written only when one of these lists actually changed.
 */
package com.peldavo.claw.pages.friends.viewmodel

import com.peldavo.claw.pages.conversationlist.model.ConversationDeleteUpdate
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.teams.model.TeamLobsterVisibility
import kotlinx.coroutines.flow.FlowCollector

private class FriendsViewModelConversationDeleteCollector(private val viewModel: FriendsViewModel) : FlowCollector<ConversationDeleteUpdate> {
    override suspend fun emit(value: ConversationDeleteUpdate) {
        when (value.conversationType) {
            ConversationType.LOBSTER -> {
                val nextFriends = viewModel.friends.filterNot { friend ->
                    viewModel.isSamePeerAccount(
                        left = friend.userId,
                        right = value.conversationId
                    )
                }
                // filterNot can only remove entries, so a smaller size means at least one friend
                // matched; otherwise the cache write is skipped.
                if (nextFriends.size != viewModel.friends.size) {
                    viewModel.friends = nextFriends
                    viewModel.persistContactsCache()
                }
            }

            ConversationType.GROUP -> {
                val nextGroups = viewModel.groups.filterNot { group ->
                    viewModel.isSameGroupConversation(group, value.conversationId)
                }
                // Teams are filtered against the new group list, so deleting a group can also hide
                // the teams that relied on it.
                val nextTeams = TeamLobsterVisibility.filterVisibleTeams(viewModel.teams, nextGroups)
                // A change in either list counts, because a team can disappear even when the group
                // count alone would suggest nothing happened.
                val changed = nextGroups.size != viewModel.groups.size || nextTeams.size != viewModel.teams.size
                if (!changed) {
                    return@emit
                }

                viewModel.groups = nextGroups
                viewModel.teams = nextTeams
                val teamIds = viewModel.teams.map { team -> team.id }.toSet()
                viewModel.teamAgentsByTeamId = viewModel.teamAgentsByTeamId.filterKeys { teamId -> teamId in teamIds }
                viewModel.persistContactsCache()
            }

            else -> Unit
        }
    }
}
