/*
 * A category handler that hides the keyboard and then passes the chosen category string to the
 * view model.
 */
package com.peldavo.claw.pages.discover.view

import com.peldavo.claw.pages.discover.viewmodel.DiscoverViewModel

// 切换分类前先收起键盘。
internal class SelectDiscoverCategory(
    private val hideDiscoverKeyboard: () -> Unit,
    private val viewModel: DiscoverViewModel
) : (String) -> Unit {
    override fun invoke(category: String) {
        hideDiscoverKeyboard()
        viewModel.selectDiscoverCategory(category)
    }
}
