/*
 * Resets the shared picker search keyword to an empty string when invoked as a callback.
 */
package com.peldavo.claw.pages.groupmanage.view

import androidx.compose.runtime.MutableState

internal class ClearPickerKeywordAction(
    private val pickerKeyword: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        pickerKeyword.value = ""
    }
}
