package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

/** 换绑手机号的验证码请求。 */
data class RebindPhoneCodeRequest(
    @SerializedName("user_id") val userId: String,
    val phone: String,
)
