package com.peldavo.claw.pages.login.model

/**
 * 登录请求参数
 */
data class LoginRequest(
    /** 手机号，必填 */
    val phone: String,
    /** 验证码 */
    val code: String = "",
    /** 邀请码（可选） */
    val inviteCode: String = "",
    /** 组ID（可选） */
    val groupId: String = ""
)
