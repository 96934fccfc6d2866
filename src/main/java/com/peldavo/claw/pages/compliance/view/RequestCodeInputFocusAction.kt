/*
 * Wraps requestCodeInputFocus as a no-argument action that captures the view model, screen scope,
 * stage and code field states, and the focus and keyboard handles.
 */
package com.peldavo.claw.pages.compliance.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue

import com.peldavo.claw.pages.compliance.viewmodel.AccountCancelVerifyViewModel

import kotlinx.coroutines.CoroutineScope

/**
 * keyboardController is nullable and is passed on as is. stage and codeFieldValue are held as
 * MutableState rather than as values, so the callee sees and can write the current state.
 */
internal class RequestCodeInputFocusAction(
    private val viewModel: AccountCancelVerifyViewModel,
    private val screenScope: CoroutineScope,
    private val stage: MutableState<AccountCancelVerifyStage>,
    private val codeFieldValue: MutableState<TextFieldValue>,
    private val focusManager: FocusManager,
    private val focusRequester: FocusRequester,
    private val keyboardController: SoftwareKeyboardController?
) : () -> Unit {
    /**
     * Each invoke makes a fresh call with the same captured objects, so the state it reads is the
     * state at call time, not the state when the action was built.
     */
    override fun invoke() {
        // false is the retry flag: a single focus attempt.
        requestCodeInputFocus(
            viewModel,
            screenScope,
            stage,
            codeFieldValue,
            focusManager,
            focusRequester,
            keyboardController,
            false
        )
    }
}
