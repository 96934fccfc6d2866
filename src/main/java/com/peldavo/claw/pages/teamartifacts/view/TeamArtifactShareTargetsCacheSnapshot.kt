/*
 * Holds cached share-target conversation lists with a cache time and converts them into the
 * forward-target snapshot used by chat.
 */
package com.peldavo.claw.pages.teamartifacts.view

import com.peldavo.claw.pages.chat.model.ForwardTargetConversationsSnapshot
import com.peldavo.claw.pages.conversationlist.model.Conversation

/**
 * With no arguments, all three lists are empty and cachedAt is 0.
 */
internal data class TeamArtifactShareTargetsCacheSnapshot(
    val recentConversations: List<Conversation> = emptyList(),
    val createChatCandidates: List<Conversation> = emptyList(),
    val createGroupCandidates: List<Conversation> = emptyList(),
    val cachedAt: Long = 0L
) {
    /**
     * Passes the three lists through as they are and drops cachedAt, so the result carries no
     * cache time.
     */
    fun toForwardTargetConversationsSnapshot(): ForwardTargetConversationsSnapshot {
        return ForwardTargetConversationsSnapshot(
            recentConversations = recentConversations,
            createChatCandidates = createChatCandidates,
            createGroupCandidates = createGroupCandidates
        )
    }
}
