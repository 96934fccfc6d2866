/*
 * Forwards straight to the view model's dismissSmartGroupGuide, with no preview-state check.
 */
package com.peldavo.claw.pages.conversationlist.view

import com.peldavo.claw.pages.conversationlist.viewmodel.ConversationListViewModel

internal class DismissSmartGroupGuideAction(private val viewModel: ConversationListViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissSmartGroupGuide()
    }
}
