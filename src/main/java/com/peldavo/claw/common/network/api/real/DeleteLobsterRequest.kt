package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

/**
 * 删除龙虾请求体。
 */
data class DeleteLobsterRequest(
    @SerializedName("user_id") val userId: String,
    @SerializedName("lobster_id") val lobsterId: String
)
