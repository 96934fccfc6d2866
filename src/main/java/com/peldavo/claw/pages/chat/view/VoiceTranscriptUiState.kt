/*
 * Holds voice transcript UI state, whose defaults are hidden, not loading and with empty text.
 */
package com.peldavo.claw.pages.chat.view

data class VoiceTranscriptUiState(
    val visible: Boolean = false,
    val loading: Boolean = false,
    val text: String = "",
)
