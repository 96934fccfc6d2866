/*
 * WeChat destinations for a share: chat session or timeline.
 */
package com.peldavo.claw.common.share

enum class UniClawShareScene {
    WeChatSession,
    WeChatTimeline,
}
