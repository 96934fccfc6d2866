/*
 * Code field handler that keeps only digits, cuts them to BIND_CODE_LENGTH, and forwards the plain
 * text without its selection.
 */
package com.peldavo.claw.pages.profilesettings.view

import androidx.compose.ui.text.input.TextFieldValue

internal fun VerifyCodeTextChange(onCodeChange: (String) -> Unit) = {
    newValue: TextFieldValue ->
    onCodeChange(newValue.text.filter { c -> c.isDigit() }.take(BIND_CODE_LENGTH))
}
