package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

/**
 * 创建龙虾请求体。
 * lobster_type 与 public_agent_id 为可选字段，不传时为 null。
 */
data class CreateLobsterRequest(
    @SerializedName("user_id") val userId: String,
    val nickname: String,
    val avatar: String,
    @SerializedName("lobster_type") val lobsterType: String? = null,
    @SerializedName("public_agent_id") val publicAgentId: Int? = null
)
