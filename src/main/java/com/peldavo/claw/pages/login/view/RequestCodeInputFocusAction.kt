/*
 * Wraps the focus-request dependencies in a no-argument action, so a caller can move focus to the
 * code input without holding them; each call hands them to requestCodeInputFocus in constructor
 * order.
 */
package com.peldavo.claw.pages.login.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import com.peldavo.claw.pages.login.viewmodel.VerifyCodeViewModel
import kotlinx.coroutines.CoroutineScope

internal class RequestCodeInputFocusAction(
    private val viewModel: VerifyCodeViewModel,
    private val codeLength: Int,
    private val screenScope: CoroutineScope,
    private val codeFieldValueState: MutableState<TextFieldValue>,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val isCodeInputPlacedState: MutableState<Boolean>,
    private val focusRequester: FocusRequester,
) : () -> Unit {
    override fun invoke() {
        // Every call passes the same captured objects, with false as the last argument, whatever
        // state those objects hold at that moment.
        requestCodeInputFocus(
            viewModel,
            codeLength,
            screenScope,
            codeFieldValueState,
            focusManager,
            keyboardController,
            isCodeInputPlacedState,
            focusRequester,
            false,
        )
    }
}
