/*
 * Packages friend detail navigation as a no-argument callback. It holds the group flag, the
 * conversation id, and the title and remark states, and it hands all four to
 * navigateToFriendDetail on each call.
 */
package com.peldavo.claw.pages.compliance.view

import androidx.compose.runtime.MutableState

internal class NavigateToFriendDetailAction(
    private val isGroupConversation: Boolean,
    private val conversationId: String,
    private val personalConversationTitleState: MutableState<String>,
    private val personalConversationRemarkState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        navigateToFriendDetail(
            isGroupConversation = isGroupConversation,
            conversationId = conversationId,
            personalConversationTitleState = personalConversationTitleState,
            personalConversationRemarkState = personalConversationRemarkState
        )
    }
}
