/*
 * Turns search-records navigation into a no-argument callback. It captures the conversation's id,
 * raw id, parsed type and group flag, along with the group name and personal title states.
 */
package com.peldavo.claw.pages.compliance.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.conversationlist.model.ConversationType

internal class SearchRecordsAction(
    private val conversationId: String,
    private val parsedType: ConversationType,
    private val isGroupConversation: Boolean,
    private val rawConversationId: String,
    private val groupNameState: MutableState<String>,
    private val personalConversationTitleState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The state holders are passed rather than their values, so each call gets the states
        // themselves and not values copied when the action was built.
        navigateToSearchRecords(
            conversationId = conversationId,
            parsedType = parsedType,
            isGroupConversation = isGroupConversation,
            rawConversationId = rawConversationId,
            groupNameState = groupNameState,
            personalConversationTitleState = personalConversationTitleState
        )
    }
}
