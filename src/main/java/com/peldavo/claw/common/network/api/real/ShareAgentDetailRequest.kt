package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

/** 分享查看机器人详情请求：{ "agent_id": "1" } */
internal data class ShareAgentDetailRequest(
    @SerializedName("agent_id") val agentId: String,
)
