/*
 * Like the detail page's submit, this callback only calls submitShareAgent.
 */
package com.peldavo.claw.pages.discover.view

import com.peldavo.claw.pages.discover.viewmodel.DiscoverViewModel

/**
 * 提交分享。
 */
internal class ShareAgentScreenSubmit(private val viewModel: DiscoverViewModel) : () -> Unit {
    override fun invoke() = viewModel.submitShareAgent()
}
