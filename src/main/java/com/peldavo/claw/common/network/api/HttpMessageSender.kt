/*
 * Implements MessageSender by routing each text or media send to either the group or the lobster
 * endpoint of ApiProvider.apiService, chosen by conversationType. For group chats the same
 * conversationId is passed on as groupId. Group text sends split atUserIds so that @all markers
 * become a boolean flag and only real user ids remain, while lobster sends drop mentions entirely.
 * The returned Message is whatever the chosen service call returns.
 */
package com.peldavo.claw.common.network.api

import com.peldavo.claw.pages.chat.model.LocalMediaDraft
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.conversationlist.model.ConversationType

class HttpMessageSender : MessageSender {
    override suspend fun send(
        conversationId: String,
        userId: String,
        content: String,
        atUserIds: List<String>,
        quotedMessageId: String?,
        quotedSenderUserId: String?,
        quotedPreview: String?,
        conversationType: ConversationType
    ): Message {
        // There is no else branch, so a new ConversationType value will not compile until it gets
        // its own branch here.
        return when (conversationType) {
            ConversationType.GROUP -> {
                // The "@all" tag is sent as a flag, not as a user id
                val plainAtUserIds = atUserIds.filterNot(::isAtAllTag)
                // For example, ["u1", "_MessageAtAll_"] sends atUserIds ["u1"] with atAll true.
                val isAtAll = atUserIds.any(::isAtAllTag)
                ApiProvider.apiService.sendGroupMessage(
                    groupId = conversationId,
                    userId = userId,
                    content = content,
                    atUserIds = plainAtUserIds,
                    atAll = isAtAll,
                    quotedMessageId = quotedMessageId,
                    quotedSenderUserId = quotedSenderUserId,
                    quotedPreview = quotedPreview
                )
            }
            ConversationType.LOBSTER -> {
                // atUserIds is not forwarded, so any mentions are dropped for lobster chats.
                ApiProvider.apiService.sendMessage(
                    conversationId = conversationId,
                    userId = userId,
                    content = content,
                    quotedMessageId = quotedMessageId,
                    quotedSenderUserId = quotedSenderUserId,
                    quotedPreview = quotedPreview
                )
            }
        }
    }

    override suspend fun sendMedia(
        conversationId: String,
        userId: String,
        draft: LocalMediaDraft,
        conversationType: ConversationType
    ): Message {
        return when (conversationType) {
            ConversationType.GROUP -> {
                // Media sends carry no mentions or quote, only the draft.
                ApiProvider.apiService.sendGroupMediaMessage(
                    groupId = conversationId,
                    userId = userId,
                    draft = draft
                )
            }
            ConversationType.LOBSTER -> {
                ApiProvider.apiService.sendMediaMessage(
                    conversationId = conversationId,
                    userId = userId,
                    draft = draft
                )
            }
        }
    }
}
