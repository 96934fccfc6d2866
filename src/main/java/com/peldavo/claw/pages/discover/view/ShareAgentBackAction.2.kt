package com.peldavo.claw.pages.discover.view

import com.peldavo.claw.common.router.RouterManager

/**
 * 返回上一页。
 */
private object ShareAgentBackAction : () -> Unit {
    /**
     * Stateless, so one shared object serves every back button.
     */
    override fun invoke() = RouterManager.back()
}
