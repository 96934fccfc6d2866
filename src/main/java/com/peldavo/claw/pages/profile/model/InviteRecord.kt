/*
 * One invite entry with its reward token and status; noRewardReason defaults to empty.
 */
package com.peldavo.claw.pages.profile.model

data class InviteRecord(
    val id: String,
    val phone: String,
    val registeredAt: String,
    val rewardToken: Long,
    val status: String,
    val noRewardReason: String = "",
)
