/*
 * Applies the full history result using the same steps as the quick result. Unlike the quick path,
 * an empty list is still applied, and the result is flagged as fully loaded.
 */
package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import kotlin.jvm.internal.Lambda

internal class ChatViewModelLoadHistory4(
    private val requestToken: Long,
    private val viewModel: ChatViewModel,
    private val conversationId: String,
    private val conversationType: ConversationType,
    private val clearCutoff: Long
) : Lambda<Unit>(1), Function1<List<Message>, Unit> {

    override fun invoke(history: List<Message>) {
        // Any mismatch in token, conversation id or type means a newer load or another
        // conversation owns the screen, so the result is discarded.
        if (requestToken != viewModel.historyLoadToken ||
            viewModel.state.conversationId != conversationId ||
            viewModel.state.conversationType != conversationType
        ) return
        // The clear cutoff drops messages only when it is positive. Sorting happens after
        // filtering, so enrichment and merging receive the messages in timestamp order.
        val processedMessages = history
            .map(viewModel::sanitizeMessageForState)
            .filterNot(viewModel::isLobsterWorkProgressMarkerMessage)
            .filterNot { msgTime ->
                clearCutoff > 0L && msgTime.timestamp <= clearCutoff
            }
            .sortedBy { it.timestamp }
        // Enrichment and merging both read the current state messages, so what is already shown
        // feeds into the new result.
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
        // Only this path marks the history as fully loaded.
        viewModel.applyHistoryMessagesWithPrehydratedFileSizes(
            requestToken = requestToken,
            conversationId = conversationId,
            conversationType = conversationType,
            messages = merged,
            markHistoryLoaded = true
        )
    }
}
