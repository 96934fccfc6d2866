/*
 * Normalizes IM user IDs; the prefix check ignores case, but a matching ID such as "USER_7" is
 * returned unchanged.
 */
package com.peldavo.claw.common.network.im.tencent

/**
 * 未带 user_/lobster_ 前缀时，去除腾讯前缀后补齐 user_ 前缀。
 */
internal val UserIdPrefixer = { userId: String ->
    val lower = userId.lowercase()
    if (lower.startsWith("user_") || lower.startsWith("lobster_")) {
        userId
    } else {
        "user_${stripTencentPrefix(userId)}"
    }
}
