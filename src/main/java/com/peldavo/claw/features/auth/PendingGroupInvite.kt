package com.peldavo.claw.features.auth

/**
 * 待处理的邀请入群信息。
 *
 * @param groupId 目标群 ID
 * @param inviterId 邀请人用户 ID
 * @param inviteId 邀请记录 ID，未指定时默认取 inviterId
 */
data class PendingGroupInvite(
    val groupId: String,
    val inviterId: String,
    val inviteId: String = inviterId
)
