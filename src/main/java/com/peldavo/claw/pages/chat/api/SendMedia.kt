/*
 * Hands a local media draft to ApiProvider.messageSender for the conversation and returns the
 * Message it yields.
 */
package com.peldavo.claw.pages.chat.api

import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.pages.chat.model.LocalMediaDraft
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.conversationlist.model.ConversationType

/**
 * Unlike the file and voice sends, this makes no group branch; conversationType goes to
 * messageSender unchanged.
 */
suspend fun sendMedia(
    conversationId: String,
    userId: String,
    draft: LocalMediaDraft,
    conversationType: ConversationType
): Message = ApiProvider.messageSender.sendMedia(
    conversationId = conversationId,
    userId = userId,
    draft = draft,
    conversationType = conversationType
)
