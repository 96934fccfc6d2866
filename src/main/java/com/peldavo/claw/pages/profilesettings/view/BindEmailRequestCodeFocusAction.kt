/*
 * Callback that bundles the bind-email screen's view model, coroutine scope, shared stage and
 * code-field state with the focus and keyboard handles, and forwards them all to
 * requestCodeInputFocus.
 */
package com.peldavo.claw.pages.profilesettings.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue

import com.peldavo.claw.pages.profilesettings.viewmodel.BindEmailViewModel

import kotlinx.coroutines.CoroutineScope

/** 绑定邮箱：验证码输入区聚焦。 */
internal class BindEmailRequestCodeFocusAction(
    private val viewModel: BindEmailViewModel,
    private val screenScope: CoroutineScope,
    private val stage: MutableState<EmailFlowStage>,
    private val codeFieldValue: MutableState<TextFieldValue>,
    private val focusManager: FocusManager,
    private val focusRequester: FocusRequester,
    private val keyboardController: SoftwareKeyboardController?,
) : () -> Unit {
    /**
     * Stage and codeFieldValue are shared MutableState, so any change that requestCodeInputFocus
     * makes to them is seen by every composable that reads the same state.
     */
    override fun invoke() {
        // Named arguments keep the seven handles matched to the right parameters; clearValue =
        // false asks requestCodeInputFocus not to clear the code field on this path.
        requestCodeInputFocus(
            viewModel = viewModel,
            screenScope = screenScope,
            stage = stage,
            codeFieldValue = codeFieldValue,
            focusManager = focusManager,
            focusRequester = focusRequester,
            keyboardController = keyboardController,
            clearValue = false,
        )
    }
}
