package com.peldavo.claw.features.auth

/**
 * 登录态过期或被踢出的原因枚举。
 */
enum class SessionExpiredReason {
    /** 令牌过期 */
    TOKEN_EXPIRED,
    /** 被踢下线 */
    KICKED_OFFLINE,
    /** IM UserSig 过期 */
    USER_SIG_EXPIRED,
    /** 未知原因 */
    UNKNOWN
}
