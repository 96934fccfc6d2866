/*
 * Builds a no-argument callback that holds the bind-phone view model, the coroutine scope, the
 * stage and code field state, and the focus and keyboard handles, then passes them all to
 * requestCodeInputFocus when it is invoked.
 */
package com.peldavo.claw.pages.profilesettings.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import com.peldavo.claw.pages.profilesettings.viewmodel.BindPhoneViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Nothing runs when the callback is created, and each call passes false as the last argument.
 */
internal fun CodeFieldFocusRequest(
    viewModel: BindPhoneViewModel,
    screenScope: CoroutineScope,
    stage: MutableState<PhoneFlowStage>,
    codeFieldValue: MutableState<TextFieldValue>,
    focusManager: FocusManager,
    focusRequester: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
) = {
    requestCodeInputFocus(
        viewModel,
        screenScope,
        stage,
        codeFieldValue,
        focusManager,
        focusRequester,
        keyboardController,
        false,
    )
}
