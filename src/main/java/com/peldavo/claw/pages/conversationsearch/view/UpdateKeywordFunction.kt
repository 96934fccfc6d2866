/*
 * Single-argument callback that forwards each new text value to the view model's updateKeyword.
 */
package com.peldavo.claw.pages.conversationsearch.view

import com.peldavo.claw.pages.conversationsearch.viewmodel.ConversationSearchViewModel

internal class UpdateKeywordFunction(
    private val viewModel: ConversationSearchViewModel,
) : Function1<String, Unit> {

    override fun invoke(value: String) = viewModel.updateKeyword(value)
}
