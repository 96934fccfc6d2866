/*
 * Sends voice metadata as a message and returns the resulting Message, choosing the group or
 * one-to-one apiService endpoint from the conversation type.
 */
package com.peldavo.claw.pages.chat.api

import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.VoiceMeta
import com.peldavo.claw.pages.conversationlist.model.ConversationType

suspend fun sendVoiceMessage(
    conversationType: ConversationType,
    conversationId: String,
    userId: String,
    voiceMeta: VoiceMeta
): Message = if (conversationType == ConversationType.GROUP) {
    // For GROUP, conversationId serves as groupId.
    ApiProvider.apiService.sendGroupVoiceMessage(
        groupId = conversationId,
        userId = userId,
        voiceMeta = voiceMeta
    )
} else {
    // Any other conversation type lands here.
    ApiProvider.apiService.sendVoiceMessage(
        conversationId = conversationId,
        userId = userId,
        voiceMeta = voiceMeta
    )
}
