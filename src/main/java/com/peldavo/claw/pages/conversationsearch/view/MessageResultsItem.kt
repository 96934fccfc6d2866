/*
 * Builds a lazy-list item that places a MessageResultsCard body inside a ResultCard, reading
 * results from the given view model.
 */
package com.peldavo.claw.pages.conversationsearch.view

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.peldavo.claw.pages.conversationsearch.viewmodel.ConversationSearchViewModel

internal class MessageResultsItem(
    private val viewModel: ConversationSearchViewModel,
) {

    val content: @Composable LazyItemScope.() -> Unit = {
        ResultCard(MessageResultsCard(viewModel = viewModel).content)
    }
}
