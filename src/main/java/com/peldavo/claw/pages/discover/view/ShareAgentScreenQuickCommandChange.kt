/*
 * Share screen version of the quick command handler: the index and the new text reach the view
 * model without range checks.
 */
package com.peldavo.claw.pages.discover.view

import com.peldavo.claw.pages.discover.viewmodel.DiscoverViewModel

/**
 * 分享页快捷命令输入变化时更新 ViewModel。
 */
internal class ShareAgentScreenQuickCommandChange(private val viewModel: DiscoverViewModel) : (Int, String) -> Unit {
    override fun invoke(index: Int, value: String) = viewModel.updateShareQuickCommand(index, value)
}
