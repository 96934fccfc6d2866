/*
 * Callable object that closes the re-edit replace prompt without calling the view model, so
 * consumeReEditText is not run.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.MutableState

internal class ReEditReplaceDismiss(
    showReEditReplaceConfirm: MutableState<Boolean>,
) : Function0<Unit> {
    private val showReEditReplaceConfirm: MutableState<Boolean> = showReEditReplaceConfirm

    override fun invoke() {
        showReEditReplaceConfirm.value = false
    }
}
