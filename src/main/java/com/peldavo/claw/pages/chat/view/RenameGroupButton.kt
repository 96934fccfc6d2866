/*
 * Save button for the rename dialog, which submits the entered name through RenameGroupAction.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.peldavo.claw.pages.chat.viewmodel.ChatViewModel

@Composable
internal fun RenameGroupButton(
    viewModel: ChatViewModel,
    renameValue: androidx.compose.runtime.MutableState<String>,
) {
    // This handler is not remembered, so each recomposition creates a new one with the current
    // view model and state.
    TextButton(
        onClick = RenameGroupAction(viewModel, renameValue),
        content = { Text("Save") },
    )
}
