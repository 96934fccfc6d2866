/*
 * Applies an early, quick history result, but only while its token, conversation id and type still
 * match the view model. Messages are sanitized, progress markers and anything at or before the
 * clear cutoff are dropped, and the rest are sorted by timestamp. They are then enriched with
 * sender snapshots, filtered for hidden messages, combined with main agent local messages and
 * merged with the current messages before being applied.
 */
package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import kotlin.jvm.internal.Lambda

internal class ChatViewModelLoadHistory2(
    private val requestToken: Long,
    private val viewModel: ChatViewModel,
    private val conversationId: String,
    private val conversationType: ConversationType,
    private val clearCutoff: Long
) : Lambda<Unit>(1), Function1<List<Message>, Unit> {

    override fun invoke(quickHistory: List<Message>) {
        if (requestToken == viewModel.historyLoadToken &&
            viewModel.state.conversationId == conversationId &&
            viewModel.state.conversationType == conversationType
        ) {
            // An empty quick result leaves the current messages untouched rather than wiping them.
            if (quickHistory.isEmpty()) return
            // A cutoff of zero or less disables the clear filter. With a cutoff of 1000, a message
            // at 1000 is removed and one at 1001 is kept.
            val processedMessages = quickHistory
                .map(viewModel::sanitizeMessageForState)
                .filterNot(viewModel::isLobsterWorkProgressMarkerMessage)
                .filterNot { msgTime ->
                    clearCutoff > 0L && msgTime.timestamp <= clearCutoff
                }
                .sortedBy { it.timestamp }
            val adjustedMessages = viewModel.enrichMessagesWithSenderSnapshots(
                messages = processedMessages,
                previousMessages = viewModel.state.messages
            )
            val hiddenFiltered = viewModel.applyMainAgentLocalMessages(
                viewModel.filterHiddenMessages(adjustedMessages)
            )
            val merged = viewModel.mergeLocalOutgoingMessages(
                remoteMessages = hiddenFiltered,
                currentMessages = viewModel.state.messages
            )
            // This path does not mark the history as fully loaded.
            viewModel.applyHistoryMessagesWithPrehydratedFileSizes(
                requestToken = requestToken,
                conversationId = conversationId,
                conversationType = conversationType,
                messages = merged
            )
        }
    }
}
