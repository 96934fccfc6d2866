/*
 * Callable object that confirms the re-edit replace prompt: it closes the prompt by clearing its
 * flag and then calls consumeReEditText on the view model.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.chat.viewmodel.ChatViewModel

internal class ReEditReplaceConsumeAction(
    viewModel: ChatViewModel,
    showReEditReplaceConfirm: MutableState<Boolean>,
) : Function0<Unit> {
    private val viewModel: ChatViewModel = viewModel
    private val showReEditReplaceConfirm: MutableState<Boolean> = showReEditReplaceConfirm

    override fun invoke() {
        showReEditReplaceConfirm.value = false
        viewModel.consumeReEditText()
    }
}
