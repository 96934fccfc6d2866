package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

/** 邮箱重绑请求：旧邮箱与新邮箱各带验证码。 */
data class RebindEmailRequest(
    @SerializedName("user_id") val userId: String,
    @SerializedName("old_email") val oldEmail: String,
    @SerializedName("old_code") val oldCode: String,
    @SerializedName("new_email") val newEmail: String,
    @SerializedName("new_code") val newCode: String,
)
