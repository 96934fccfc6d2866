/*
 * Propagates a friend's new remark and avatar to the friend list and to every LOBSTER conversation
 * whose id or raw id matches. It then refreshes onboarding state and the guide avatar and persists
 * the cache. The user id and aliases are normalized and lowercased into one lookup set, so
 * matching ignores case and blank ids never match.
 */
package com.peldavo.claw.pages.conversationlist.viewmodel

import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.friends.model.FriendRemarkUpdate
import kotlinx.coroutines.flow.FlowCollector

internal class FriendRemarkCollector(
    private val viewModel: ConversationListViewModel
) : FlowCollector<FriendRemarkUpdate> {
    override suspend fun emit(value: FriendRemarkUpdate) {
        // Building a set merges ids that become identical after normalizing and lowercasing, and
        // the filter drops ids that end up blank.
        val updateTargets = (setOf(value.userId) + value.aliases)
            .map { normalizeConversationPeerId(it).lowercase() }
            .filter { it.isNotBlank() }
            .toSet()

        viewModel.friends = viewModel.friends.map { friend ->
            if (matchesUpdateTarget(updateTargets, friend.userId)) {
                friend.copy(
                    remark = value.displayName,
                    avatar = value.avatar.ifBlank { friend.avatar }
                )
            } else {
                friend
            }
        }

        viewModel.conversations = viewModel.conversations.map { conversation ->
            if (conversation.conversationType == ConversationType.LOBSTER &&
                matchesUpdateTarget(updateTargets, conversation.id, conversation.rawConversationId)
            ) {
                conversation.copy(
                    clawName = value.displayName,
                    clawAvatar = value.avatar.ifBlank { conversation.clawAvatar }
                )
            } else {
                conversation
            }
        }
        viewModel.refreshGuideOnboardingState(viewModel.conversations)
        viewModel.refreshGuideMainLobsterAvatar()

        viewModel.persistConversationCache()
    }

    private fun matchesUpdateTarget(
        updateTargets: Set<String>,
        vararg ids: String
    ): Boolean {
        // An empty target set, as when every id normalizes to blank, matches nothing.
        if (updateTargets.isEmpty()) {
            return false
        }
        return ids.any { id ->
            val normalized = normalizeConversationPeerId(id).lowercase()
            normalized.isNotBlank() && updateTargets.contains(normalized)
        }
    }
}
