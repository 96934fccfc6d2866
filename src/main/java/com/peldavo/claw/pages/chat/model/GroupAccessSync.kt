/*
 * Shares a group conversation's latest access change across the app by storing it as JSON per
 * conversation through PreferenceManager and emitting it on a hot flow. publish and clear trim the
 * id and write the stored payload before emitting, so a collector reacting to an update reads the
 * same state back through currentEvent. The flow has no replay, so a late subscriber must call
 * currentEvent to get the stored state.
 */
package com.peldavo.claw.pages.chat.model

import com.peldavo.claw.common.storage.PreferenceManager
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object GroupAccessSync {
    /**
     * tryEmit fails only when 32 buffered updates still wait on a slow collector, and an update
     * emitted with no collectors is lost.
     */
    private val updates = MutableSharedFlow<GroupAccessSyncUpdate>(extraBufferCapacity = 32)

    fun observe(): SharedFlow<GroupAccessSyncUpdate> = updates.asSharedFlow()

    fun currentEvent(conversationId: String): GroupAccessSyncEvent? {
        val normalizedConversationId = normalizeConversationId(conversationId)
        if (normalizedConversationId.isBlank()) return null
        return PreferenceManager.getGroupAccessSyncEvent(normalizedConversationId)
            ?.takeIf { it.isNotBlank() }
            ?.toGroupAccessSyncEvent()
    }

    fun publish(
        conversationId: String,
        accessState: GroupAccessState,
        noticeText: String,
        timestamp: Long
    ) {
        val normalizedConversationId = normalizeConversationId(conversationId)
        val normalizedNoticeText = noticeText.trim()
        // Blank notice text is refused here because the parser would drop such an event when it is
        // read back.
        if (normalizedConversationId.isBlank() || normalizedNoticeText.isBlank()) return

        val event = GroupAccessSyncEvent(
            conversationId = normalizedConversationId,
            accessState = accessState,
            noticeText = normalizedNoticeText,
            timestamp = timestamp
        )
        PreferenceManager.saveGroupAccessSyncEvent(
            conversationId = normalizedConversationId,
            payload = event.toJson()
        )
        updates.tryEmit(
            GroupAccessSyncUpdate(
                conversationId = normalizedConversationId,
                event = event
            )
        )
    }

    fun clear(conversationId: String) {
        val normalizedConversationId = normalizeConversationId(conversationId)
        if (normalizedConversationId.isBlank()) return

        // Overwrites the stored payload with an empty string, which currentEvent treats as no
        // event, then emits a null event.
        PreferenceManager.saveGroupAccessSyncEvent(
            conversationId = normalizedConversationId,
            payload = ""
        )
        updates.tryEmit(
            GroupAccessSyncUpdate(
                conversationId = normalizedConversationId,
                event = null
            )
        )
    }

    private fun normalizeConversationId(conversationId: String): String {
        return conversationId.trim()
    }
}
