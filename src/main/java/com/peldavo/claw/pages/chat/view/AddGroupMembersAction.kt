/*
 * Click handler that passes the selected invite ids to the view model to add as group members.
 */
package com.peldavo.claw.pages.chat.view

import com.peldavo.claw.pages.chat.viewmodel.ChatViewModel

internal class AddGroupMembersAction(
    private val viewModel: ChatViewModel,
    private val selectedInviteIds: androidx.compose.runtime.MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // The set is turned into a list, and the selection is not cleared here.
        viewModel.addGroupMembers(selectedInviteIds.value.toList())
    }
}
