/*
 * Cleans each edit of the code field down to at most codeLength digits, stores that text with the
 * cursor at its end, reports it to the view model and may start verification.
 */
package com.peldavo.claw.pages.login.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.peldavo.claw.pages.login.viewmodel.VerifyCodeViewModel

internal class CodeFieldTextChangeHandler(
    private val codeLength: Int,
    private val viewModel: VerifyCodeViewModel,
    private val identifier: String,
    private val method: String,
    private val inviteCode: String,
    private val groupId: String,
    private val codeFieldValueState: MutableState<TextFieldValue>,
) : (TextFieldValue) -> Unit {
    override fun invoke(newValue: TextFieldValue) {
        val digitsOnly = newValue.text.filter { it.isDigit() }
        // With codeLength 4, pasting "12a345" gives "12345" after the filter and "1234" after
        // take, which fills the code and calls verify.
        val trimmed = digitsOnly.take(codeLength)
        codeFieldValueState.value = TextFieldValue(trimmed, TextRange(trimmed.length))
        viewModel.onCodeChanged(trimmed, codeLength)
        // Verify automatically once the full code has been entered
        if (trimmed.length >= codeLength) {
            // Any later edit that leaves the code full, such as an extra digit that gets cut off,
            // calls verify again.
            viewModel.verify(identifier, method, inviteCode, groupId, codeLength)
        }
    }
}
