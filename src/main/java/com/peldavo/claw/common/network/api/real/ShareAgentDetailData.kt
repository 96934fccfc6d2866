package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

/**
 * 分享 Agent 详情 data 节点。
 * quickCommands 为数组，值为字符串列表。
 */
internal data class ShareAgentDetailData(
    val description: String? = null,
    @SerializedName("quickCommands")
    val quickCommands: List<String>? = null,
)
