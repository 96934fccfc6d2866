/*
 * Turns fetched smart group queries into the prompt list shown to the user, ending the loading
 * state first.
 */
package com.peldavo.claw.pages.discover.viewmodel

import com.peldavo.claw.common.network.api.SmartGroupQuery

internal class SmartPartyPromptsSuccess(
    private val viewModel: DiscoverViewModel,
) : (List<SmartGroupQuery>) -> Unit {
    override fun invoke(queries: List<SmartGroupQuery>) {
        viewModel.isSmartPartyPromptLoading = false
        // For example, [" Tea ", "tea", "Tea", " "] becomes ["Tea", "tea"], because deduplication
        // is case-sensitive; if nothing remains, the defaults are used.
        val prompts = queries.map { it.query.trim() }.filter { it.isNotBlank() }.distinct()
        viewModel.smartPartyPrompts = prompts.ifEmpty { defaultSmartPartyPrompts() }
    }
}
