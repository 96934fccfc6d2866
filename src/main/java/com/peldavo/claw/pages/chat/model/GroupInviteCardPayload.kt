package com.peldavo.claw.pages.chat.model

// 群聊邀请卡片消息负载，用于在消息列表中结构化展示群邀请
data class GroupInviteCardPayload(
    val groupId: String = "",
    val inviterId: String = "",
    val inviteId: String = "",
    val groupName: String = "",
    val groupAvatar: String = "",
    val inviterName: String = "",
    val inviterAvatar: String = "",
    val originalUrl: String = "",
    val version: Int = 1
)
