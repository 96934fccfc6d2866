/*
 * Drives simulated upload progress for a media draft: every 120 ms the percentage rises with
 * elapsed time over simulatedDurationMs, never going back, and 95 is written when the loop ends.
 * E.g. half the duration gives 47.
 */
package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.pages.chat.model.LocalMediaDraft
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Simulates progress up to 95% over simulatedDurationMs.
private suspend fun CoroutineScope.startMediaProgress(
    viewModel: ChatViewModel,
    simulatedDurationMs: Long,
    draft: LocalMediaDraft
) {
    val startAt = System.currentTimeMillis()
    var currentProgress = 0
    while (isActive && currentProgress < 95) {
        val elapsed = (System.currentTimeMillis() - startAt).coerceAtLeast(0L)
        val ratio = elapsed.toFloat() / simulatedDurationMs.toFloat()
        val target = (ratio.coerceIn(0f, 1f) * 95f).toInt().coerceIn(0, 95)
        currentProgress = maxOf(currentProgress, target)
        viewModel.updateMediaProgress(draft.clientMessageId, currentProgress)
        delay(120)
    }
    viewModel.updateMediaProgress(draft.clientMessageId, 95)
}
