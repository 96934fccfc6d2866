/*
 * Forwards a text message, with its mentions and optional quote, to ApiProvider.messageSender and
 * returns the Message that call yields.
 */
package com.peldavo.claw.pages.chat.api

import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.conversationlist.model.ConversationType

/**
 * No branching happens here: conversationType and the nullable quote fields are passed through
 * unchanged, and nothing checks that the three quote fields are set together.
 */
suspend fun send(
    conversationId: String,
    userId: String,
    content: String,
    atUserIds: List<String>,
    quotedMessageId: String?,
    quotedSenderUserId: String?,
    quotedPreview: String?,
    conversationType: ConversationType
): Message {
    return ApiProvider.messageSender.send(
        conversationId = conversationId,
        userId = userId,
        content = content,
        atUserIds = atUserIds,
        quotedMessageId = quotedMessageId,
        quotedSenderUserId = quotedSenderUserId,
        quotedPreview = quotedPreview,
        conversationType = conversationType
    )
}
