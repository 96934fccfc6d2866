/*
 * Builds a lazy-list item that draws the view model's contact results inside a ResultCard, using a
 * ResultCardContent body built when the lambda runs.
 */
package com.peldavo.claw.pages.conversationsearch.view

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.peldavo.claw.pages.conversationsearch.viewmodel.ConversationSearchViewModel

internal class ContactResultsItem(
    private val viewModel: ConversationSearchViewModel,
) {

    val content: @Composable LazyItemScope.() -> Unit = {
        ResultCard(ResultCardContent(viewModel = viewModel).content)
    }
}
