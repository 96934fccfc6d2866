/*
 * Revokes a member's admin role by passing that user id with false to the view model, after first
 * writing the current time in milliseconds into the shared submit token.
 */
package com.peldavo.claw.pages.groupmanage.view

import androidx.compose.runtime.MutableLongState

import com.peldavo.claw.pages.chat.viewmodel.ChatViewModel
import com.peldavo.claw.pages.conversationlist.model.GroupMember

internal class RemoveAdminAction(
    private val viewModel: ChatViewModel,
    private val submitToken: MutableLongState,
) : (GroupMember) -> Unit {
    override fun invoke(member: GroupMember) {
        submitToken.longValue = System.currentTimeMillis()
        viewModel.setGroupAdmin(member.userId, false)
    }
}
