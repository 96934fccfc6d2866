package com.peldavo.claw.pages.login.model

import com.peldavo.claw.pages.adoptclaw.model.ClawProfile

/**
 * 用户信息
 */
data class User(
    /** 用户 ID */
    val id: String,
    val phone: String,
    val token: String,
    val nickname: String = "",
    val avatar: String = "",
    val clawProfile: ClawProfile?
)
