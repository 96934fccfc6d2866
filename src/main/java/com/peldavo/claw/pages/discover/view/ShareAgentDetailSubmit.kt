/*
 * This callback does no checks of its own; it only calls submitShareAgent.
 */
package com.peldavo.claw.pages.discover.view

import com.peldavo.claw.pages.discover.viewmodel.DiscoverViewModel

/**
 * 提交分享。
 */
internal class ShareAgentDetailSubmit(private val viewModel: DiscoverViewModel) : () -> Unit {
    override fun invoke() = viewModel.submitShareAgent()
}
