/*
 * Flow collector that passes each emitted (index, offset) pair to saveConversationListScroll, so
 * the view model keeps the latest scroll position.
 */
package com.peldavo.claw.pages.conversationlist.view

import com.peldavo.claw.pages.conversationlist.viewmodel.ConversationListViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class ConversationListScrollSaver(
    private val viewModel: ConversationListViewModel,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (index, offset) = value
        viewModel.saveConversationListScroll(index, offset)
    }
}
