/*
 * Callback that clears the search by passing an empty string to the view model's updateKeyword.
 */
package com.peldavo.claw.pages.conversationsearch.view

import com.peldavo.claw.pages.conversationsearch.viewmodel.ConversationSearchViewModel

internal class ClearKeywordAction(
    private val viewModel: ConversationSearchViewModel,
) : Function0<Unit> {

    override fun invoke() = viewModel.updateKeyword("")
}
