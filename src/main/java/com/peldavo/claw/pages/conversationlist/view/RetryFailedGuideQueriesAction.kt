/*
 * Asks the view model to retry failed guide queries, but only when no preview onboarding state was
 * supplied.
 */
package com.peldavo.claw.pages.conversationlist.view

import com.peldavo.claw.pages.conversationlist.model.GuideOnboardingState
import com.peldavo.claw.pages.conversationlist.viewmodel.ConversationListViewModel

internal class RetryFailedGuideQueriesAction(
    private val previewGuideOnboardingState: GuideOnboardingState?,
    private val viewModel: ConversationListViewModel
) : () -> Unit {
    override fun invoke() {
        // With a preview state present, no retry is issued.
        if (previewGuideOnboardingState == null) {
            viewModel.retryFailedGuideQueries()
        }
    }
}
