/*
 * Applies a friend's new display name and avatar to the open chat. It updates the title and peer
 * avatar of a matching LOBSTER conversation, the member and mention lists of a GROUP conversation,
 * and the visible message snapshots for any conversation type. Every match compares identity key
 * candidates built from the update's user id and aliases with those built from a target id,
 * ignoring case.
 */
package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.common.chat.MainAgentSupport
import com.peldavo.claw.common.util.DisplayNameResolver
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.friends.model.FriendRemarkUpdate
import kotlinx.coroutines.flow.FlowCollector

internal class FriendProfileUpdateCollector(
    private val viewModel: ChatViewModel
) : FlowCollector<FriendRemarkUpdate> {
    override suspend fun emit(value: FriendRemarkUpdate) {
        // The update's keys are built once and reused by every match below.
        val updateIdentityKeys = viewModel.buildIdentityKeyCandidates(value.userId, *value.aliases.toTypedArray())
        // The conversation matches when either the state's conversation id or the raw conversation
        // id shares a key with the update.
        if (viewModel.state.conversationType == ConversationType.LOBSTER &&
            matchesUpdateTarget(updateIdentityKeys, viewModel.state.conversationId, viewModel.rawConversationId)
        ) {
            // The peer avatar uses the resolved public agent avatar when it is non-blank and falls
            // back to the update's avatar otherwise.
            viewModel.state = viewModel.state.copy(
                title = if (MainAgentSupport.isMainAgentConversation(viewModel.state.conversationId, viewModel.state.conversationType.value)) {
                    MainAgentSupport.displayAgentTitle(
                        value.displayName,
                        fallback = viewModel.state.title
                    )
                } else {
                    value.displayName
                },
                peerAvatar = viewModel.resolvePublicAgentPeerAvatar().ifBlank { value.avatar }
            )
        }
        if (viewModel.state.conversationType == ConversationType.GROUP) {
            viewModel.groupMembers = viewModel.groupMembers.map { member ->
                if (matchesUpdateTarget(updateIdentityKeys, member.userId)) {
                    // A blank avatar in the update keeps the member's current avatar. The mention
                    // list below follows the same rule but passes the subtitle where this step
                    // passes the user code.
                    member.copy(
                        nickname = DisplayNameResolver.resolveDisplayName(
                            value.displayName,
                            member.userCode,
                            member.userId
                        ),
                        avatar = value.avatar.ifBlank { member.avatar }
                    )
                } else {
                    member
                }
            }
            viewModel.mentionMembers = viewModel.mentionMembers.map { member ->
                if (matchesUpdateTarget(updateIdentityKeys, member.userId)) {
                    member.copy(
                        displayName = DisplayNameResolver.resolveDisplayName(
                            value.displayName,
                            member.subtitle,
                            member.userId
                        ),
                        avatar = value.avatar.ifBlank { member.avatar }
                    )
                } else {
                    member
                }
            }
        }
        viewModel.applyProfileUpdateToVisibleMessageSnapshots(
            displayName = value.displayName,
            avatar = value.avatar
        ) { targetId ->
            matchesUpdateTarget(updateIdentityKeys, targetId)
        }
    }

    // True when any identity key of the given ids equals one of the update's keys, ignoring case.
    private fun matchesUpdateTarget(updateIdentityKeys: Set<String>, vararg ids: String): Boolean =
        viewModel.buildIdentityKeyCandidates(*ids).any { candidate ->
            updateIdentityKeys.any { it.equals(candidate, ignoreCase = true) }
        }
}
