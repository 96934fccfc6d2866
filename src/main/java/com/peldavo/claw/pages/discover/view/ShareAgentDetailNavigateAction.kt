/*
 * Reads the selection when invoked, not when constructed, so later selection changes are used.
 */
package com.peldavo.claw.pages.discover.view

import com.peldavo.claw.pages.discover.viewmodel.DiscoverViewModel

/**
 * 跳转到当前选中 Agent 的分享详情页。
 */
private class ShareAgentDetailNavigateAction(
    private val viewModel: DiscoverViewModel,
) : () -> Unit {
    override fun invoke() =
        navigateToShareAgentDetail(viewModel.shareDialogState.selectedAgentId.trim())
}
