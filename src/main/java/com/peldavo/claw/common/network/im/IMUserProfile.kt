package com.peldavo.claw.common.network.im

/**
 * IM 用户资料。
 */
data class IMUserProfile(
    val userId: String,
    val nickname: String = "",
    val avatar: String = "",
)
