/*
 * Sends a voice clip to the bound conversation as the current user and returns the server's
 * message.
 */
package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.VoiceMeta

internal suspend fun ChatViewModel.sendVoiceMessage(voiceMeta: VoiceMeta): Message {
    return api.sendVoiceMessage(
        conversationId = state.conversationId,
        userId = AuthState.userId(),
        voiceMeta = voiceMeta,
        conversationType = state.conversationType
    )
}
