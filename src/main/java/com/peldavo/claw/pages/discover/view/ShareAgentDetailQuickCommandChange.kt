/*
 * Passes on an edit to one quick command slot: index picks the slot and value is its whole new
 * text, with no range check.
 */
package com.peldavo.claw.pages.discover.view

import com.peldavo.claw.pages.discover.viewmodel.DiscoverViewModel

/**
 * 分享详情页快捷命令输入变化时更新 ViewModel。
 */
internal class ShareAgentDetailQuickCommandChange(
    private val viewModel: DiscoverViewModel,
) : (Int, String) -> Unit {
    override fun invoke(index: Int, value: String) = viewModel.updateShareQuickCommand(index, value)
}
