package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

/**
 * 创建团队请求体。
 */
data class CreateTeamPayload(
    @SerializedName("user_id") val userId: String,
    val name: String,
    val description: String? = null,
    @SerializedName("public_term_id") val publicTermId: String? = null
)
