/*
 * The agent id is passed as given, without the trimming used before navigating to the detail page.
 */
package com.peldavo.claw.pages.discover.view

import com.peldavo.claw.pages.discover.viewmodel.DiscoverViewModel

/**
 * 选中要分享的 Agent。
 */
internal class ShareAgentSelectAction(private val viewModel: DiscoverViewModel) : (String) -> Unit {
    override fun invoke(agentId: String) = viewModel.selectShareAgent(agentId)
}
