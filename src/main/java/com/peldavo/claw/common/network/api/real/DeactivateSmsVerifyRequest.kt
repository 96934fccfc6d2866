package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

/**
 * 注销账户：携带 user_id、手机号与验证码提交验证。
 */
data class DeactivateSmsVerifyRequest(
    @SerializedName("user_id")
    val userId: String = "",
    val phone: String = "",
    val code: String
)
