/*
 * Ends the group load-more loading state after a failed page request, but only when the requesting
 * category is still selected.
 */
package com.peldavo.claw.pages.discover.viewmodel

internal class LoadMoreGroupsFailure(
    private val requestCategory: String,
    private val viewModel: DiscoverViewModel,
) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        if (requestCategory != viewModel.selectedCategory) return
        viewModel.isLoadingMoreDiscoverGroups = false
    }
}
