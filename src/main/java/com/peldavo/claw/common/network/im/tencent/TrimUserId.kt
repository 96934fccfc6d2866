package com.peldavo.claw.common.network.im.tencent

/**
 * 去除用户ID两端空白。
 */
internal val TrimUserId = { userId: String -> userId.trim() }
