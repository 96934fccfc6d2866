package com.peldavo.claw.pages.teams.model

/**
 * 前端用的团队成员模型。
 *
 * @property lobsterStatus 空串为默认值。
 * @property deployFailureReason 部署失败原因，空串为默认值。
 */
data class TeamMember(
    val userId: String,
    val nickname: String,
    val avatar: String,
    val role: String,
    val userType: String = "real",
    val lobsterType: String = "",
    val lobsterStatus: String = "",
    val pipelineId: String = "",
    val deployFailureReason: String = "",
    val ownerId: String = ""
)
