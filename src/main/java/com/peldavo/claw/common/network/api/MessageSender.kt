/*
 * Declares the suspend contract for sending text and media into a conversation, defaulting to a
 * lobster conversation with no mentions or quote. It also supplies the @all tag check that
 * HttpMessageSender uses to split mentions.
 */
package com.peldavo.claw.common.network.api

import com.peldavo.claw.pages.chat.model.LocalMediaDraft
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.conversationlist.model.ConversationType

interface MessageSender {
    /**
     * Omitting conversationType sends as LOBSTER, where HttpMessageSender ignores atUserIds.
     */
    suspend fun send(
        conversationId: String,
        userId: String,
        content: String,
        atUserIds: List<String> = emptyList(),
        quotedMessageId: String? = null,
        quotedSenderUserId: String? = null,
        quotedPreview: String? = null,
        conversationType: ConversationType = ConversationType.LOBSTER
    ): Message

    suspend fun sendMedia(
        conversationId: String,
        userId: String,
        draft: LocalMediaDraft,
        conversationType: ConversationType = ConversationType.LOBSTER
    ): Message
}

private const val TENCENT_AT_ALL_TAG = "__kImSDK_MesssageAtALL__"
private const val LEGACY_TENCENT_AT_ALL_TAG = "_MessageAtAll_"

// Matches both the current and the legacy Tencent IM "@all" user id.
internal fun isAtAllTag(userId: String): Boolean {
    // Trims first, so " _MessageAtAll_ " still matches; the comparison is exact and
    // case-sensitive.
    val normalized = userId.trim()
    return normalized == TENCENT_AT_ALL_TAG || normalized == LEGACY_TENCENT_AT_ALL_TAG
}
