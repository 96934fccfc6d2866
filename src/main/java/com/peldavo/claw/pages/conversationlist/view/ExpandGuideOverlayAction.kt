/*
 * Asks the view model to expand the guide overlay, but only when no preview onboarding state was
 * supplied at construction.
 */
package com.peldavo.claw.pages.conversationlist.view

import com.peldavo.claw.pages.conversationlist.model.GuideOnboardingState
import com.peldavo.claw.pages.conversationlist.viewmodel.ConversationListViewModel

internal class ExpandGuideOverlayAction(
    private val previewGuideOnboardingState: GuideOnboardingState?,
    private val viewModel: ConversationListViewModel
) : () -> Unit {
    override fun invoke() {
        // A non-null preview state makes the call a no-op, so the overlay is left as it is.
        if (previewGuideOnboardingState == null) {
            viewModel.expandGuideOverlay()
        }
    }
}
