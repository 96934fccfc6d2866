/*
 * Renders the settings row that leads to reporting the conversation: a labelled arrow row whose
 * click is a NavigateToReportReasonAction built from the conversation's id, type, group flag and
 * the two title states.
 */
package com.peldavo.claw.pages.compliance.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.peldavo.claw.R
import com.peldavo.claw.pages.conversationlist.model.ConversationType

internal class ReportSettingsRowContent(
    private val conversationId: String,
    private val parsedType: ConversationType,
    private val isGroupConversation: Boolean,
    private val groupNameState: MutableState<String>,
    private val personalConversationTitleState: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The second parameter keeps its default value.
        SettingsArrowRow(
            stringResource(R.string.pages_chat_settings_report),
            onClick = remember(
                conversationId,
                parsedType,
                isGroupConversation,
                groupNameState,
                personalConversationTitleState
            ) {
                // The remember keys list every value passed to this action, so a change in any of
                // them builds a new action and no click uses a stale id, type or title state.
                NavigateToReportReasonAction(
                    conversationId,
                    parsedType,
                    isGroupConversation,
                    groupNameState,
                    personalConversationTitleState
                )
            })
    }
}
