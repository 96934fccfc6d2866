/*
 * Detects a press-and-hold voice recording gesture. It waits for the first press, ignores presses
 * outside a horizontal band, and asks the start callback whether recording began. While recording,
 * it follows that pointer's vertical movement to switch a cancel state, and on release it reports
 * finish with the cancel flag. The finally block resets the recording and cancel flags whether the
 * gesture ends by release, by losing the pointer, or by coroutine cancellation.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp

import com.peldavo.claw.common.ui.theme.UniClawDesignSpec

/**
 * 按住说话手势：仅在输入区域内按下时生效；每次调用都从 State 读取最新回调，
 * 避免持有陈旧的引用。
 */
internal suspend fun AwaitPointerEventScope.chatVoiceInputGesture(
    onVoiceRecordStart: State<() -> Boolean>,
    onVoiceRecordCancelHintChanged: State<(Boolean) -> Unit>,
    setVoiceRecordCancelActive: State<(Boolean) -> Unit>,
    setVoiceRecordingByGesture: State<(Boolean) -> Unit>,
    onVoiceRecordFinish: State<(Boolean) -> Unit>,
) {
    // Because requireUnconsumed is false, the press still counts even if another handler has
    // already consumed it.
    val down = awaitFirstDown(requireUnconsumed = false)
    val sendZoneStartPx = 16.dp.toPx()
    // The band stops short of the right side, which is reserved for two icons, two gaps and an 8
    // dp margin, so presses there are ignored here.
    val sendZoneEndPx = size.width - (8.dp.toPx() + UniClawDesignSpec.Size.icon.toPx() * 2f + ChatInputIconGap.toPx() * 2f)
    if (down.position.x !in sendZoneStartPx..sendZoneEndPx) return

    var startDragY = down.position.y
    var cancelActive = false
    // Set only after recording starts, so finally emits a finish and clears the recording flag
    // only for gestures that began recording.
    var ownsRecordingState = false
    var movedFromStart = false
    var released = false
    try {
        val recordingStarted = onVoiceRecordStart.value()
        // If the start callback returns false, the hints are cleared and the loop only waits until
        // this pointer lifts or disappears.
        if (!recordingStarted) {
            onVoiceRecordCancelHintChanged.value(false)
            setVoiceRecordCancelActive.value(false)
            // 未开始录音时仅等待手指抬起
            while (true) {
                val event = awaitPointerEvent()
                val change = event.changes.firstOrNull { it.id == down.id }
                if (change == null || !change.pressed) return
            }
        }
        ownsRecordingState = true
        setVoiceRecordingByGesture.value(true)
        setVoiceRecordCancelActive.value(false)
        onVoiceRecordCancelHintChanged.value(false)
        while (true) {
            val event = awaitPointerEvent()
            // If the pointer is missing from the event, the loop exits with released still false,
            // so finally reports a cancelled finish.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            // Only the first downward move of more than 48 pixels rebases the origin. For example,
            // a press at y=500 then a move to 560 sets startDragY=560, so cancelling then needs y
            // above 560 minus the threshold.
            if (!movedFromStart && change.position.y - startDragY > 48f) {
                startDragY = change.position.y
                movedFromStart = true
            }
            val next = change.position.y - startDragY < -ChatVoiceCancelThreshold
            // Callbacks fire only when the cancel state flips, not on every move.
            if (next != cancelActive) {
                cancelActive = next
                setVoiceRecordCancelActive.value(next)
                onVoiceRecordCancelHintChanged.value(next)
            }
            if (!change.pressed) {
                onVoiceRecordFinish.value(cancelActive)
                released = true
                break
            }
        }
    } finally {
        // Any exit without a release, such as a lost pointer or cancellation, finishes with cancel
        // true.
        if (ownsRecordingState && !released) {
            onVoiceRecordFinish.value(true)
        }
        if (ownsRecordingState) {
            setVoiceRecordingByGesture.value(false)
        }
        setVoiceRecordCancelActive.value(false)
        onVoiceRecordCancelHintChanged.value(false)
    }
}
