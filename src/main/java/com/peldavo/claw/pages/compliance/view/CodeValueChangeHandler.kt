/*
 * Takes a new code string, rebuilds the field's TextFieldValue from it and passes the same code to
 * the view model.
 */
package com.peldavo.claw.pages.compliance.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import com.peldavo.claw.pages.compliance.viewmodel.AccountCancelVerifyViewModel

internal class CodeValueChangeHandler(
    private val viewModel: AccountCancelVerifyViewModel,
    private val codeFieldValue: MutableState<TextFieldValue>
) : (String) -> Unit {
    override fun invoke(code: String) {
        // TextRange(code.length) puts the caret after the last character; for "123" it is at 3, so
        // the caret is not reset to the start.
        codeFieldValue.value = TextFieldValue(code, TextRange(code.length))
        viewModel.updateCode(code)
    }
}
