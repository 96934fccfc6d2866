/*
 * Single-line, full-width text field bound to the rename state: it shows the state's value and
 * writes each edit back to it through RenameValueChangeAction.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
internal fun RenameTextField(renameValue: androidx.compose.runtime.MutableState<String>) {
    // Reading the value during composition subscribes this field to the state, so each edit stored
    // by the handler redraws the field.
    val currentValue = renameValue.value
    OutlinedTextField(
        value = currentValue,
        onValueChange = remember { RenameValueChangeAction(renameValue) },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("Group name") },
        singleLine = true,
    )
}
