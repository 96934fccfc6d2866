/*
 * Gson model of one invite detail row with phone, creation time and reward details.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

/**
 * createdAt and rewardStatus stay raw strings, unparsed.
 */
data class InviteDetailsItemData(
    val phone: String = "",
    @SerializedName("created_at")
    val createdAt: String = "",
    @SerializedName("reward_token")
    val rewardToken: Long = 0L,
    @SerializedName("reward_status")
    val rewardStatus: String = "",
    @SerializedName("no_reward_reason")
    val noRewardReason: String = ""
)
