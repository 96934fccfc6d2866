/*
 * Does the same forwarding as the detail page's description handler, but for the share screen; the
 * text is not changed on the way.
 */
package com.peldavo.claw.pages.discover.view

import com.peldavo.claw.pages.discover.viewmodel.DiscoverViewModel

/**
 * 分享页描述输入变化时更新 ViewModel。
 */
internal class ShareAgentScreenDescriptionChange(private val viewModel: DiscoverViewModel) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.updateShareDescription(value)
}
