/*
 * Each call first closes the share dialog in the view model and then goes back one route through
 * the shared router.
 */
package com.peldavo.claw.pages.discover.view

import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.pages.discover.viewmodel.DiscoverViewModel

/**
 * 关闭分享弹窗并返回上一页。
 */
internal class ShareAgentCloseAction(private val viewModel: DiscoverViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.closeShareAgentDialog()
        RouterManager.back()
    }
}
