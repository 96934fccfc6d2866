/*
 * Tears down voice recording when its Compose effect is disposed: it stops and releases the
 * recorder, deletes the recording file and resets all recording UI state.
 */
package com.peldavo.claw.pages.chat.view

import android.media.MediaRecorder
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import java.io.File

internal class VoiceRecordingDisposable(
    private val disposableEffectScope: DisposableEffectScope,
    private val voiceRecorder: MutableState<MediaRecorder?>,
    private val voiceRecordFile: MutableState<File?>,
    private val isVoiceRecording: MutableState<Boolean>,
    private val voiceRecordElapsedMs: MutableState<Long>,
    private val voiceRecordCancelHint: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // stop can throw, for example when no audio was captured, so it is wrapped on its own and
        // reset and release still run.
        runCatching { voiceRecorder.value?.stop() }
        runCatching {
            voiceRecorder.value?.reset()
            voiceRecorder.value?.release()
        }
        // Deleting the file discards any recording in progress instead of keeping it.
        voiceRecordFile.value?.delete()
        voiceRecorder.value = null
        voiceRecordFile.value = null
        isVoiceRecording.value = false
        voiceRecordElapsedMs.value = 0L
        voiceRecordCancelHint.value = false
    }
}
