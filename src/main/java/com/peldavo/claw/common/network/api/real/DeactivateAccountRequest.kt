package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

/**
 * 注销账户请求体。
 * user_id 标识待注销用户。
 */
data class DeactivateAccountRequest(
    @SerializedName("user_id")
    val userId: String = "",
    val reason: String = ""
)
