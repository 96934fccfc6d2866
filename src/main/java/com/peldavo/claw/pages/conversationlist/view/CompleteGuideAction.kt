/*
 * Completes the guide and dismisses it through the view model, but only when no preview onboarding
 * state was supplied.
 */
package com.peldavo.claw.pages.conversationlist.view

import com.peldavo.claw.pages.conversationlist.model.GuideOnboardingState
import com.peldavo.claw.pages.conversationlist.viewmodel.ConversationListViewModel

internal class CompleteGuideAction(
    private val previewGuideOnboardingState: GuideOnboardingState?,
    private val viewModel: ConversationListViewModel
) : () -> Unit {
    override fun invoke() {
        // With a preview state present nothing happens, so completion is never recorded in that
        // case.
        if (previewGuideOnboardingState == null) {
            viewModel.completeGuideAndDismiss()
        }
    }
}
