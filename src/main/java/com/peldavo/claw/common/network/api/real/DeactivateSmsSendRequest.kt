package com.peldavo.claw.common.network.api.real

/**
 * 注销账户：发送安全验证短信验证码。
 * 无需 user_id，通过手机号标识。
 */
data class DeactivateSmsSendRequest(
    val phone: String = ""
)
