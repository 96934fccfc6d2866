/*
 * Wraps navigateToGroupRename as a no-argument function object that a row can take as its click
 * handler. It stores the values and state holders given at construction and forwards them
 * unchanged on every invoke.
 */
package com.peldavo.claw.pages.compliance.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class NavigateToGroupRenameAction(
    private val isGroupConversation: Boolean,
    private val conversationId: String,
    private val canManageGroupState: State<Boolean>,
    private val groupNameState: MutableState<String>,
    private val conversationTitle: String
) : () -> Unit {
    override fun invoke() {
        navigateToGroupRename(
            isGroupConversation = isGroupConversation,
            conversationId = conversationId,
            canManageGroupState = canManageGroupState,
            groupNameState = groupNameState,
            conversationTitle = conversationTitle
        )
    }
}
