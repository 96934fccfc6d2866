/*
 * Holds one group member's profile and role as an immutable value.
 */
package com.peldavo.claw.pages.conversationlist.model

/**
 * Unless passed in, isAdmin is true when role is "admin" or "owner" in any case, e.g. "Owner".
 */
data class GroupMember(
    val id: String,
    val userId: String,
    val userCode: String = "",
    val groupId: String,
    val nickname: String,
    val avatar: String,
    val role: String,
    val userType: String = "",
    val joinedAt: String = "",
    val isAdmin: Boolean = role.equals("admin", ignoreCase = true) || role.equals("owner", ignoreCase = true)
)
