/*
 * On a failed prompt load, ends the loading state and falls back to default prompts only when none
 * are shown, so prompts already shown are kept.
 */
package com.peldavo.claw.pages.discover.viewmodel

internal class SmartPartyPromptsFailure(
    private val viewModel: DiscoverViewModel,
) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        viewModel.isSmartPartyPromptLoading = false
        if (viewModel.smartPartyPrompts.isEmpty()) {
            viewModel.smartPartyPrompts = defaultSmartPartyPrompts()
        }
    }
}
