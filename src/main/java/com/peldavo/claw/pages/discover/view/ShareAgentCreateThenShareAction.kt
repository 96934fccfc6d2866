/*
 * Each call runs three steps in a fixed order, on the view model, on a shared bridge object and on
 * the router.
 */
package com.peldavo.claw.pages.discover.view

import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.pages.discover.viewmodel.DiscoverShareAgentLaunchBridge
import com.peldavo.claw.pages.discover.viewmodel.DiscoverViewModel

/**
 * 关闭分享弹窗，标记创建后待分享，并跳转到领养页。
 */
internal class ShareAgentCreateThenShareAction(private val viewModel: DiscoverViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.closeShareAgentDialog()
        // The mark is set before navigating, so it already exists when the adopt page opens.
        DiscoverShareAgentLaunchBridge.markCreateThenSharePending()
        RouterManager.navigate("pages/adoptclaw")
    }
}
