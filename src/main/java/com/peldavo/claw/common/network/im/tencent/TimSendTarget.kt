package com.peldavo.claw.common.network.im.tencent

/**
 * 腾讯侧发消息目标。
 */
internal data class TimSendTarget(
    val receiver: String,
    val groupId: String,
)
