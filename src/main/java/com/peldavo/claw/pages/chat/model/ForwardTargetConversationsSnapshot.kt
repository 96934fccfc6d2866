/*
 * Groups the three candidate lists shown when picking where to forward a message.
 */
package com.peldavo.claw.pages.chat.model

import com.peldavo.claw.pages.conversationlist.model.Conversation

data class ForwardTargetConversationsSnapshot(
    val recentConversations: List<Conversation>,
    val createChatCandidates: List<Conversation>,
    val createGroupCandidates: List<Conversation>
) {
    /**
     * Recomputed on every read by passing all three lists to mergeForwardTargetConversations;
     * nothing is cached.
     */
    val allConversations: List<Conversation>
        get() = mergeForwardTargetConversations(
            recentConversations = recentConversations,
            createChatCandidates = createChatCandidates,
            createGroupCandidates = createGroupCandidates
        )
}
