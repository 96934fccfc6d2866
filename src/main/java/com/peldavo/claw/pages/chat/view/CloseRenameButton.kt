/*
 * Cancel button for the rename dialog, which hides it through CloseRenameDialogAction.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun CloseRenameButton(showRenameDialog: androidx.compose.runtime.MutableState<Boolean>) {
    TextButton(
        onClick = remember { CloseRenameDialogAction(showRenameDialog) },
        content = { Text("Cancel") },
    )
}
