/*
 * Picks between two guide exits. In skip mode it opens the main conversation; otherwise it
 * completes and dismisses the guide unless a preview state was supplied.
 */
package com.peldavo.claw.pages.conversationlist.view

import com.peldavo.claw.pages.conversationlist.model.Conversation
import com.peldavo.claw.pages.conversationlist.model.GuideOnboardingState
import com.peldavo.claw.pages.conversationlist.viewmodel.ConversationListViewModel

internal class GuideSkipOrCompleteAction(
    private val guideState: GuideOnboardingState,
    private val mainConversation: Conversation?,
    private val viewModel: ConversationListViewModel,
    private val previewGuideOnboardingState: GuideOnboardingState?
) : () -> Unit {
    override fun invoke() {
        if (guideState.skipMode) {
            // Navigation happens only when a main conversation exists and canEnterChat accepts it;
            // otherwise the tap does nothing, and skip mode never completes the guide.
            mainConversation?.takeIf(viewModel::canEnterChat)?.let { conversation ->
                navigateToConversation(conversation)
            }
        } else if (previewGuideOnboardingState == null) {
            // Outside skip mode, a non-null preview state suppresses this completion call.
            viewModel.completeGuideAndDismiss()
        }
    }
}
