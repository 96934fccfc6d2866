/*
 * Appends a fetched agent page to the Discover list, clears the load-more flag and saves the
 * cache, skipping all of it when the user has since switched to another category.
 */
package com.peldavo.claw.pages.discover.viewmodel

import com.peldavo.claw.pages.discover.model.DiscoverAgentPage

internal class LoadMoreAgentsSuccess(
    private val requestCategory: String,
    private val viewModel: DiscoverViewModel,
) : (DiscoverAgentPage) -> Unit {
    override fun invoke(page: DiscoverAgentPage) {
        if (requestCategory != viewModel.selectedCategory) return
        viewModel.applyDiscoverPage(page, append = true)
        viewModel.isLoadingMoreDiscoverAgents = false
        viewModel.persistDiscoverCache()
    }
}
