/*
 * Click handler for the report row. It stores the conversation identity, the parsed type and both
 * title holders, and passes them unchanged to navigateToReportReason on every invoke. Because it
 * keeps the state objects, a remembered instance stays valid as the titles change.
 */
package com.peldavo.claw.pages.compliance.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.conversationlist.model.ConversationType

internal class NavigateToReportReasonAction(
    private val conversationId: String,
    private val parsedType: ConversationType,
    private val isGroupConversation: Boolean,
    private val groupNameState: MutableState<String>,
    private val personalConversationTitleState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        navigateToReportReason(
            conversationId = conversationId,
            parsedType = parsedType,
            isGroupConversation = isGroupConversation,
            groupNameState = groupNameState,
            personalConversationTitleState = personalConversationTitleState
        )
    }
}
