/*
 * Ends voice recording by delegating to stopVoiceRecording with the view model and the shared
 * recording state. A single cancel flag is translated into the send and cancelled arguments.
 */
package com.peldavo.claw.pages.chat.view

import android.content.Context
import android.media.MediaRecorder
import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.chat.viewmodel.ChatViewModel
import java.io.File

internal class VoiceRecordStopHandler(
    private val context: Context,
    private val viewModel: ChatViewModel,
    private val voiceRecorder: MutableState<MediaRecorder?>,
    private val voiceRecordFile: MutableState<File?>,
    private val voiceRecordStartedAt: MutableState<Long>,
    private val isVoiceRecording: MutableState<Boolean>,
    private val voiceRecordElapsedMs: MutableState<Long>,
    private val voiceRecordCancelHint: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(cancel: Boolean) {
        // The two flags are always opposites. A cancel value of true gives send false and
        // cancelled true, while false gives send true and cancelled false.
        stopVoiceRecording(
            context = context,
            viewModel = viewModel,
            voiceRecorder = voiceRecorder,
            voiceRecordFile = voiceRecordFile,
            voiceRecordStartedAt = voiceRecordStartedAt,
            isVoiceRecording = isVoiceRecording,
            voiceRecordElapsedMs = voiceRecordElapsedMs,
            voiceRecordCancelHint = voiceRecordCancelHint,
            send = !cancel,
            cancelled = cancel,
        )
    }
}
