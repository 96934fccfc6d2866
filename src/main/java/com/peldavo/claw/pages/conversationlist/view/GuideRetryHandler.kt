/*
 * Retry action for the guide deploy step that calls retryGuideDeploy only when no preview
 * onboarding state was supplied.
 */
package com.peldavo.claw.pages.conversationlist.view

import com.peldavo.claw.pages.conversationlist.model.GuideOnboardingState
import com.peldavo.claw.pages.conversationlist.viewmodel.ConversationListViewModel

internal class GuideRetryHandler(
    private val previewGuideOnboardingState: GuideOnboardingState?,
    private val viewModel: ConversationListViewModel,
) : () -> Unit {
    override fun invoke() {
        // When a preview state is given, the elvis operator short-circuits and nothing happens.
        previewGuideOnboardingState ?: viewModel.retryGuideDeploy()
    }
}
