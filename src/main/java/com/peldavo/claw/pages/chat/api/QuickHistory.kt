/*
 * Loads recent messages for a conversation, choosing between a local snapshot and the IM client's
 * history by conversation type.
 */
package com.peldavo.claw.pages.chat.api

import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.common.network.api.real.RealApiService
import com.peldavo.claw.common.network.im.IMClient
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.conversationlist.model.ConversationType

suspend fun quickHistory(conversationId: String, conversationType: ConversationType): List<Message> {
    // Local is empty when the service is not a RealApiService or the snapshot is null, which
    // forces the IM fallback for non-group chats.
    val local = (ApiProvider.apiService as? RealApiService)
        ?.getLocalHistorySnapshot(conversationId, conversationType, if (conversationType == ConversationType.GROUP) 48 else 72)
        .orEmpty()

    // Groups always load from the IM client; other chats prefer the local snapshot when present.
    return when (conversationType) {
        // Group history asks the IM client for 36 messages, while the non-group fallback asks for
        // 64.
        ConversationType.GROUP -> IMClient.getHistoryMessages(conversationId, conversationType, 36)
        else -> if (local.isNotEmpty()) local else IMClient.getHistoryMessages(conversationId, conversationType, 64)
    }
}
