/*
 * Asks the view model to collapse the guide overlay, but only when no preview onboarding state was
 * supplied at construction.
 */
package com.peldavo.claw.pages.conversationlist.view

import com.peldavo.claw.pages.conversationlist.model.GuideOnboardingState
import com.peldavo.claw.pages.conversationlist.viewmodel.ConversationListViewModel

internal class CollapseGuideOverlayAction(
    private val previewGuideOnboardingState: GuideOnboardingState?,
    private val viewModel: ConversationListViewModel
) : () -> Unit {
    override fun invoke() {
        // A non-null preview state turns this into a no-op, so the view model is never called in
        // that case.
        if (previewGuideOnboardingState == null) {
            viewModel.collapseGuideOverlay()
        }
    }
}
