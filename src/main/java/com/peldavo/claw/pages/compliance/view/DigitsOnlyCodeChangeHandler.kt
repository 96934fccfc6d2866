/*
 * Reduces raw field input to digits and hands the result on as the code.
 */
package com.peldavo.claw.pages.compliance.view

import androidx.compose.ui.text.input.TextFieldValue

internal class DigitsOnlyCodeChangeHandler(
    private val onCodeChange: (String) -> Unit
) : (TextFieldValue) -> Unit {
    override fun invoke(value: TextFieldValue) {
        // For "1a2 3", letters and spaces are dropped to give "123", then only the first
        // ACCOUNT_CANCEL_VERIFY_CODE_LENGTH digits are kept.
        onCodeChange(value.text.filter { it.isDigit() }.take(ACCOUNT_CANCEL_VERIFY_CODE_LENGTH))
    }
}
