/*
 * Value-change handler that stores each new text field value into the rename state.
 */
package com.peldavo.claw.pages.chat.view

internal class RenameValueChangeAction(
    private val renameValue: androidx.compose.runtime.MutableState<String>,
) : (String) -> Unit {
    override fun invoke(newValue: String) {
        renameValue.value = newValue
    }
}
