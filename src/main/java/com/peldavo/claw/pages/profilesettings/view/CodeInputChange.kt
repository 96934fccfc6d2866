/*
 * Builds the code field's change handler, which stores each new code through updateCode and calls
 * verifyCode with all the captured screen state once the code's length equals BIND_CODE_LENGTH.
 */
package com.peldavo.claw.pages.profilesettings.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import com.peldavo.claw.pages.profilesettings.viewmodel.BindPhoneViewModel
import kotlinx.coroutines.CoroutineScope

internal fun CodeInputChange(
    viewModel: BindPhoneViewModel,
    submitInFlight: MutableState<Boolean>,
    fromLogin: Boolean,
    screenScope: CoroutineScope,
    stage: MutableState<PhoneFlowStage>,
    codeFieldValue: MutableState<TextFieldValue>,
    focusManager: FocusManager,
    focusRequester: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
) = { code: String ->
    viewModel.updateCode(code)
    // Submit automatically once the full six-digit code is entered
    if (code.length == BIND_CODE_LENGTH) {
        // updateCode runs first, so the view model already holds the full code when verification
        // starts. A code one digit short is only stored. Because the check is for equality, longer
        // text never triggers it, and VerifyCodeTextChange already cuts text to this length.
        verifyCode(
            viewModel,
            submitInFlight,
            fromLogin,
            screenScope,
            stage,
            codeFieldValue,
            focusManager,
            focusRequester,
            keyboardController,
        )
    }
}
