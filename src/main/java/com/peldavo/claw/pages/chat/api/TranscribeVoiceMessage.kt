/*
 * Returns the String that apiService.transcribeVoiceMessage yields for userId's VoiceMeta; unlike
 * synthesizeTextMessage, this result is never null.
 */
package com.peldavo.claw.pages.chat.api

import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.pages.chat.model.VoiceMeta

suspend fun transcribeVoiceMessage(userId: String, voiceMeta: VoiceMeta): String {
    return ApiProvider.apiService.transcribeVoiceMessage(userId = userId, voiceMeta = voiceMeta)
}
