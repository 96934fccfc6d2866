/*
 * Stores each string it receives as the shared picker keyword, replacing the previous value.
 */
package com.peldavo.claw.pages.groupmanage.view

import androidx.compose.runtime.MutableState

internal class PickerKeywordChangeAction(
    private val pickerKeyword: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        pickerKeyword.value = value
    }
}
