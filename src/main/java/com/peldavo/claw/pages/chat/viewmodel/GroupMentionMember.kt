/*
 * One entry of the @mention list, flagged for lobsters and all members.
 */
package com.peldavo.claw.pages.chat.viewmodel

data class GroupMentionMember(
    val userId: String,
    val displayName: String,
    val avatar: String,
    val subtitle: String,
    val isLobster: Boolean = false,
    val isAll: Boolean = false,
)
