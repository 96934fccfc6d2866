/*
 * Merges a new last-message summary into the matching conversation, then re-sorts the list and
 * refreshes onboarding state. The summary is dropped when no conversation matches, when its time
 * falls at or before the conversation's clear cutoff, or when it is older than the summary already
 * shown. Blank type and sender fields keep their previous values.
 */
package com.peldavo.claw.pages.conversationlist.viewmodel

import com.peldavo.claw.pages.conversationlist.model.ConversationSummaryUpdate
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import kotlinx.coroutines.flow.FlowCollector

internal class ConversationSummaryCollector(
    private val viewModel: ConversationListViewModel
) : FlowCollector<ConversationSummaryUpdate> {
    override suspend fun emit(value: ConversationSummaryUpdate) {
        val targetIndex = viewModel.conversations.indexOfFirst { item ->
            isConversationMatched(item, value.conversationId, value.conversationType)
        }
        if (targetIndex < 0) {
            return
        }
        // Ignore summaries for messages that were cleared from this conversation.
        val clearTime = viewModel.resolveConversationClearCutoff(value.conversationId, value.conversationType)
        // Both times must be positive for the cutoff to apply. With clearTime 1000, a summary at
        // 900 or 1000 is ignored, one at 1001 passes, and one with time 0 is never filtered here.
        if (clearTime > 0L && value.lastMessageTime > 0L && value.lastMessageTime <= clearTime) {
            return
        }

        val current = viewModel.conversations[targetIndex]
        // An existing positive time beats an untimed or older summary. Equal times pass, so a
        // summary with the same time can still replace the text.
        if (current.lastMessageTime > 0L &&
            (value.lastMessageTime <= 0L || value.lastMessageTime < current.lastMessageTime)
        ) {
            return
        }
        val resolvedLastMessage = value.lastMessage
        val resolvedLastMessageTime = value.lastMessageTime
        val resolvedLastMessageType = value.lastMessageType.ifBlank { current.lastMessageType }
        val resolvedLastMessageSenderName =
            value.lastMessageSenderName.ifBlank { current.lastMessageSenderName }
        // For groups the flag is sticky: an earlier mention survives a summary without one.
        // Non-group conversations always end up with false.
        val mentionMe = current.conversationType == ConversationType.GROUP &&
            (current.hasMentionMe || value.hasMentionMe)
        val updatedCurrent = current.copy(
            lastMessage = resolvedLastMessage,
            lastMessageTime = resolvedLastMessageTime,
            lastMessageSenderName = resolvedLastMessageSenderName,
            lastMessageType = resolvedLastMessageType,
            hasMentionMe = mentionMe
        )
        // The edited entry goes through applyGroupAccessOverride before it is written back at its
        // old index and the whole list is re-sorted.
        val accessApplied = viewModel.applyGroupAccessOverride(updatedCurrent)
        viewModel.conversations = viewModel.sortConversations(
            viewModel.conversations.toMutableList().apply {
                this[targetIndex] = accessApplied
            }
        )
        viewModel.refreshGuideOnboardingState(viewModel.conversations)
    }
}
