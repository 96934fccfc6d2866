package com.peldavo.claw.common.network.api

/**
 * 单条消息内容：消息类型及其内容字段。
 */
data class ComplaintMsgBodyItem(
    val msgType: String,
    val msgContent: Map<String, Any?> = emptyMap()
)
