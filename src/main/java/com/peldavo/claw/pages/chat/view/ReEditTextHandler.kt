/*
 * Chooses how re-edit text reaches the input field, depending on what is already typed.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.chat.viewmodel.ChatViewModel

internal class ReEditTextHandler(
    private val viewModel: ChatViewModel,
    private val showReEditReplaceConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Whitespace-only input counts as blank, so the text is consumed without asking.
        if (viewModel.state.inputText.isBlank()) {
            viewModel.consumeReEditText()
        } else {
            // Any non-blank input raises a replace confirmation instead.
            showReEditReplaceConfirm.value = true
        }
    }
}
