package com.peldavo.claw.pages.login.model

/**
 * 登录响应
 */
data class LoginResponse(
    val token: String,
    val refreshToken: String = "",
    val user: User,
    val isNewUser: Boolean,
    /** 用户签名，未返回时为空字符串 */
    val userSig: String = "",
    val expiresIn: Long = 0L,
    val refreshExpiresIn: Long = 0L
)
