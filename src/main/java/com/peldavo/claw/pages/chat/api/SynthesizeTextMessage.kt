package com.peldavo.claw.pages.chat.api

import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.pages.chat.model.VoiceMeta

/**
 * Returns VoiceMeta, the same type transcribeVoiceMessage takes as input, or null when nothing
 * was synthesized.
 */
suspend fun synthesizeTextMessage(userId: String, text: String): VoiceMeta? {
    return ApiProvider.apiService.synthesizeTextMessage(userId = userId, text = text)
}
