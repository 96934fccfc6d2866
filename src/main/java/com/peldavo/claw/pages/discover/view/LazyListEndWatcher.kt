/*
 * Watches the list layout and, when the last visible item nears the end, asks the view model to
 * load more agents after the last visible card.
 */
package com.peldavo.claw.pages.discover.view

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import com.peldavo.claw.pages.discover.viewmodel.DiscoverViewModel

// 感知滚动到底部 自动加载 Discover agents
// 当最后一个可见 item 的 index 非常接近 totalItemsCount 时触发
internal suspend fun watchLazyListEnd(
    listState: LazyListState,
    viewModel: DiscoverViewModel
) {
    // snapshotFlow emits only when the pair changes, so the check reruns once per new last index
    // or item count.
    snapshotFlow {
        // 基于 LazyListState 检测是否接近底部
        val layoutInfo = listState.layoutInfo
        // This is null when nothing is laid out, and such snapshots are skipped below.
        val lastVisible = layoutInfo.visibleItemsInfo.lastOrNull()
        Pair(lastVisible?.index, layoutInfo.totalItemsCount)
    }.collect { (lastVisibleIndex, totalItemCount) ->
        if (lastVisibleIndex != null && totalItemCount > 0) {
            // With 20 items the threshold is 16, so indices 16 through 19 count as near the
            // bottom.
            val nearBottom = lastVisibleIndex >= totalItemCount - 4
            if (nearBottom) {
                // If visibleDiscoverAgents is empty, no load is requested.
                viewModel.visibleDiscoverAgents.lastOrNull()?.id?.let {
                    viewModel.loadMoreDiscoverAgentsIfNeeded(it)
                }
            }
        }
    }
}
