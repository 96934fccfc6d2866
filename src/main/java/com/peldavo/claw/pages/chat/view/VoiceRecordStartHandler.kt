/*
 * Binds the context and the shared voice recording state so a caller can start recording with no
 * arguments. Each call delegates to tryStartVoiceRecording and returns its Boolean unchanged.
 */
package com.peldavo.claw.pages.chat.view

import android.content.Context
import android.media.MediaRecorder
import androidx.compose.runtime.MutableState
import java.io.File

internal class VoiceRecordStartHandler(
    private val context: Context,
    private val isVoiceRecording: MutableState<Boolean>,
    private val voiceRecorder: MutableState<MediaRecorder?>,
    private val voiceRecordFile: MutableState<File?>,
    private val voiceRecordStartedAt: MutableState<Long>,
    private val voiceRecordElapsedMs: MutableState<Long>,
    private val voiceRecordCancelHint: MutableState<Boolean>,
    private val showMicrophonePermissionDisclosure: MutableState<Boolean>,
) : () -> Boolean {
    /**
     * The state holders are passed as the same MutableState objects. Anything the function writes
     * to them is therefore seen by every other handler holding those objects, such as the stop
     * handler.
     */
    override fun invoke(): Boolean = tryStartVoiceRecording(
        context = context,
        isVoiceRecording = isVoiceRecording,
        voiceRecorder = voiceRecorder,
        voiceRecordFile = voiceRecordFile,
        voiceRecordStartedAt = voiceRecordStartedAt,
        voiceRecordElapsedMs = voiceRecordElapsedMs,
        voiceRecordCancelHint = voiceRecordCancelHint,
        showMicrophonePermissionDisclosure = showMicrophonePermissionDisclosure,
    )
}
