/*
 * Wraps the create-group navigation as a no-argument callback that is bound to the conversation id
 * and its group flag.
 */
package com.peldavo.claw.pages.compliance.view

internal class NavigateToCreateGroupAction(
    private val isGroupConversation: Boolean,
    private val conversationId: String
) : () -> Unit {
    override fun invoke() {
        navigateToCreateGroupFromPersonalChat(
            isGroupConversation = isGroupConversation,
            conversationId = conversationId
        )
    }
}
