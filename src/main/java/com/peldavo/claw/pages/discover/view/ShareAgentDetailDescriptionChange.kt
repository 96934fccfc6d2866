/*
 * The full text of each change goes to the view model unchanged, with no trimming or length check
 * here.
 */
package com.peldavo.claw.pages.discover.view

import com.peldavo.claw.pages.discover.viewmodel.DiscoverViewModel

/**
 * 分享详情页描述输入变化时更新 ViewModel。
 */
internal class ShareAgentDetailDescriptionChange(
    private val viewModel: DiscoverViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.updateShareDescription(value)
}
