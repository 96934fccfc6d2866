/*
 * Renders the report entry of the chat settings list as an arrow row whose title comes from a
 * string resource and whose click runs a NavigateToReportReasonAction built from the conversation
 * identity and both title holders.
 */
package com.peldavo.claw.pages.compliance.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.peldavo.claw.R
import com.peldavo.claw.pages.conversationlist.model.ConversationType

@Composable
internal fun ChatSettingsReportRow(
    conversationId: String,
    parsedType: ConversationType,
    isGroupConversation: Boolean,
    groupNameState: MutableState<String>,
    personalConversationTitleState: MutableState<String>
) {
    SettingsArrowRow(
        title = stringResource(R.string.pages_chat_settings_report),
        onClick = remember(
            conversationId,
            parsedType,
            isGroupConversation,
            groupNameState,
            personalConversationTitleState
        ) {
            NavigateToReportReasonAction(
                conversationId = conversationId,
                parsedType = parsedType,
                isGroupConversation = isGroupConversation,
                groupNameState = groupNameState,
                personalConversationTitleState = personalConversationTitleState
            )
        }
    )
}
