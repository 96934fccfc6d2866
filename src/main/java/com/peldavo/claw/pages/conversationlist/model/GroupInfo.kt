package com.peldavo.claw.pages.conversationlist.model

/**
 * 群组信息数据类
 */
data class GroupInfo(
    val id: String,
    val name: String,
    val avatar: String,
    val ownerId: String,
    val memberCount: Int,
    val groupType: GroupType,
    val lastMessage: String = "",
    val lastMessageTime: Long? = null,
    val imGroupId: String = "",
    val description: String = "",
    val updatedAt: String = "",
    val members: List<GroupMember> = emptyList(),
    val avatarUrl: String = avatar
)
