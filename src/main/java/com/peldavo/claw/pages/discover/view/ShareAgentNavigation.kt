/*
 * A stateless singleton action that routes to the share-agent page through RouterManager.
 */
package com.peldavo.claw.pages.discover.view

import com.peldavo.claw.common.router.RouterManager

// Discover 分享动作统一跳转到 share-agent 页面。
internal object ShareAgentNavigation : () -> Unit {
    override fun invoke() {
        RouterManager.navigate("pages/discover/share-agent")
    }
}
