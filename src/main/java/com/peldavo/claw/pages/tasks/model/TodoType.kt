package com.peldavo.claw.pages.tasks.model

/**
 * Todo 类型
 */
enum class TodoType(val value: String) {
    FRIEND_REQUEST("friend_request"),
    SYSTEM_NOTICE("system_notice"),
    WEB_REDIRECT("web_redirect"),
    GROUP_INVITE("group_invite");

    companion object {
        fun from(value: String): TodoType {
            // Trimming and lowercasing let " Group_Invite " match GROUP_INVITE, and any unmatched
            // value becomes SYSTEM_NOTICE.
            val normalized = value.trim().lowercase()
            return entries.firstOrNull { it.value == normalized } ?: SYSTEM_NOTICE
        }
    }
}
