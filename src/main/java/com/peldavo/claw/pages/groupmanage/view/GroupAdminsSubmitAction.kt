/*
 * Serves as a no-argument handler that, when candidates are selected, stamps a submit token and
 * asks the chat view model to make each one a group admin.
 */
package com.peldavo.claw.pages.groupmanage.view

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.peldavo.claw.pages.chat.viewmodel.ChatViewModel

internal class GroupAdminsSubmitAction(
    private val selectedCandidateUserIds: MutableState<Set<String>>,
    private val submitToken: MutableLongState,
    private val viewModel: ChatViewModel
) : () -> Unit {
    override fun invoke() {
        if (selectedCandidateUserIds.value.isEmpty()) {
            return
        }
        // Current epoch milliseconds, so successive submits usually store a new token value.
        submitToken.longValue = System.currentTimeMillis()
        val selectedIds = selectedCandidateUserIds.value
        selectedIds.forEach { targetUserId ->
            viewModel.setGroupAdmin(targetUserId, true)
        }
    }
}
