/*
 * Text button labelled Add that submits the selected invite ids through AddGroupMembersAction.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.peldavo.claw.pages.chat.viewmodel.ChatViewModel

@Composable
internal fun AddMembersButton(
    viewModel: ChatViewModel,
    selectedInviteIds: androidx.compose.runtime.MutableState<Set<String>>,
) {
    TextButton(
        onClick = AddGroupMembersAction(viewModel, selectedInviteIds),
        content = { Text("Add") },
    )
}
