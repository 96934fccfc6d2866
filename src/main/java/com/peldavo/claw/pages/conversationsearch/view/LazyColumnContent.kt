/*
 * Fills the search screen's lazy list from the view model each time it is invoked. Each section
 * adds two items, a shared leading item then its content, in the fixed order: conversations,
 * contacts, messages, pending messages. The add-friend guide comes last.
 */
package com.peldavo.claw.pages.conversationsearch.view

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.res.stringResource
import com.peldavo.claw.R

import com.peldavo.claw.pages.conversationsearch.viewmodel.ConversationSearchViewModel

internal class LazyColumnContent(
    private val viewModel: ConversationSearchViewModel,
    private val showMessageSection: Boolean,
) : Function1<LazyListScope, Unit> {

    override fun invoke(scope: LazyListScope) {
        if (viewModel.conversationResults.isNotEmpty()) {
            scope.item { ResultSectionTitle(stringResource(R.string.pages_conversation_search_section_conversations)) }
            scope.item { ResultCard { viewModel.conversationResults.forEach { ConversationRow(it) } } }
        }
        if (viewModel.contactResults.isNotEmpty()) {
            scope.item(content = ComposableSingletons_ConversationSearchScreenKt.lambda_1)
            scope.item(content = ContactResultsItem(viewModel = viewModel).content)
        }
        // Message results are added only when the caller enables the section; with it off, the
        // pending pair below is skipped too.
        if (showMessageSection && viewModel.messageResults.isNotEmpty()) {
            scope.item(content = ComposableSingletons_ConversationSearchScreenKt.lambda_2)
            scope.item(content = MessageResultsItem(viewModel = viewModel).content)
        }
        // Needs an active message search with no results yet, so this pair and the message results
        // above never appear together.
        if (showMessageSection && viewModel.searchingMessages && viewModel.messageResults.isEmpty()) {
            scope.item(content = ComposableSingletons_ConversationSearchScreenKt.lambda_3)
            scope.item(content = ComposableSingletons_ConversationSearchScreenKt.lambda_5)
        }
        val addFriendHintKeyword = viewModel.addFriendHintKeyword
        // A null, empty or whitespace-only hint adds no guide item.
        if (!addFriendHintKeyword.isNullOrBlank()) {
            scope.item(
                content = AddFriendGuideItem(
                    hintKeyword = addFriendHintKeyword,
                ).content,
            )
        }
    }
}
