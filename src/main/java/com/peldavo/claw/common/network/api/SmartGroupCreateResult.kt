package com.peldavo.claw.common.network.api

/** 创建群聊的返回结果。 */
data class SmartGroupCreateResult(
    val groupId: String,
    val groupName: String = "",
    val imGroupId: String = ""
)
