/*
 * Forwards content to a conversation by sending it unchanged through ApiProvider.messageSender,
 * with the conversation type passed by name, and returns the Message that send yields.
 */
package com.peldavo.claw.pages.chat.api

import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.conversationlist.model.ConversationType

internal suspend fun chatApiForwardMessage(
    conversationId: String,
    userId: String,
    content: String,
    conversationType: ConversationType
): Message = ApiProvider.messageSender.send(conversationId, userId, content, conversationType = conversationType)
