package com.peldavo.claw.common.network.im.tencent

/**
 * 过滤空白用户ID。
 */
internal val NotBlankUserId = { userId: String -> userId.isNotBlank() }
