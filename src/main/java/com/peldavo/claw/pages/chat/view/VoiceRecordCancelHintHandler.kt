/*
 * Stores each hint value it receives in the shared voiceRecordCancelHint state and does nothing
 * else.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.MutableState

internal class VoiceRecordCancelHintHandler(
    private val voiceRecordCancelHint: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(hint: Boolean) {
        voiceRecordCancelHint.value = hint
    }
}
