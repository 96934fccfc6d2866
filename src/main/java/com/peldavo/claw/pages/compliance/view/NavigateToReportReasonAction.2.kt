package com.peldavo.claw.pages.compliance.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.conversationlist.model.ConversationType

/**
 * Carries the report target as one object; the title state holders are handed on as-is, not their
 * values.
 */
internal class NavigateToReportReasonAction(
    private val conversationId: String,
    private val parsedType: ConversationType,
    private val isGroupConversation: Boolean,
    private val groupNameState: MutableState<String>,
    private val personalConversationTitleState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        navigateToReportReason(
            conversationId,
            parsedType,
            isGroupConversation,
            groupNameState,
            personalConversationTitleState
        )
    }
}
