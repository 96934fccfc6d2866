/*
 * Clears the Discover loading flag after a failed refresh, only when the request id and category
 * still match the latest refresh, so a stale failure cannot end a newer refresh's loading state.
 */
package com.peldavo.claw.pages.discover.viewmodel

internal class RefreshFailure(
    private val requestId: Long,
    private val viewModel: DiscoverViewModel,
    private val requestCategory: String,
) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        if (requestId != viewModel.discoverRefreshRequestId || requestCategory != viewModel.selectedCategory) return
        viewModel.isDiscoverLoading = false
    }
}
