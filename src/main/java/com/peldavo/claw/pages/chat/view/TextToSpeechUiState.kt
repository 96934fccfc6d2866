/*
 * Holds text-to-speech UI state, whose defaults describe a hidden, not-loading state with no voice
 * metadata and empty status text.
 */
package com.peldavo.claw.pages.chat.view

import com.peldavo.claw.pages.chat.model.VoiceMeta

data class TextToSpeechUiState(
    val visible: Boolean = false,
    val loading: Boolean = false,
    val voiceMeta: VoiceMeta? = null,
    val statusText: String = "",
)
