package com.peldavo.claw.common.ui

/**
 * Constant order sets ordinal values, so reordering changes ordinal() results.
 */
enum class AvatarRole {
    /** 普通用户头像 */
    USER,

    /** 虾(龙虾) 头像 */
    LOBSTER,

    /** 群聊头像 */
    GROUP,
}
