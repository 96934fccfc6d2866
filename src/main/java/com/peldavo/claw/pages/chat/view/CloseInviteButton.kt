/*
 * Close button for the invite dialog, which hides it through CloseInviteAction.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun CloseInviteButton(showInviteDialog: androidx.compose.runtime.MutableState<Boolean>) {
    TextButton(
        onClick = remember { CloseInviteAction(showInviteDialog) },
        content = { Text("Close") },
    )
}
