/*
 * Receives friend remark updates from a flow. When an update's user matches the peer of this
 * conversation, it writes the update's display name into both the title state and the remark state
 * that the screen reads.
 */
package com.peldavo.claw.pages.compliance.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.friends.model.FriendRemarkUpdate
import kotlinx.coroutines.flow.FlowCollector

internal class FriendRemarkCollector(
    private val conversationId: String,
    private val rawConversationId: String,
    private val parsedType: ConversationType,
    private val personalConversationTitleState: MutableState<String>,
    private val personalConversationRemarkState: MutableState<String>
) : FlowCollector<FriendRemarkUpdate> {
    override suspend fun emit(value: FriendRemarkUpdate) {
        // The user id and every alias go through the same normalization as the conversation ids.
        // Blank results are dropped so that two empty identities cannot count as a match.
        val friendIdentitySet = (setOf(value.userId) + value.aliases)
            .map { normalizeConversationIdentity(it, parsedType) }
            .filter { it.isNotBlank() }
            .toSet()
        val conversationIdentitySet = setOf(conversationId, rawConversationId)
            .map { normalizeConversationIdentity(it, parsedType) }
            .filter { it.isNotBlank() }
            .toSet()
        // Only apply the update when it concerns the peer of this conversation.
        val matched = conversationIdentitySet.any { it in friendIdentitySet }
        if (matched) {
            personalConversationTitleState.value = value.displayName
            personalConversationRemarkState.value = value.displayName
        }
    }
}
