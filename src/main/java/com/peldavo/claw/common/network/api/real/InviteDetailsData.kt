/*
 * One page of invite detail results with overall totals and its items.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

/**
 * Defaults match InviteDetailsRequest: page 1, size 10.
 */
data class InviteDetailsData(
    val total: Long = 0L,
    @SerializedName("total_reward_token")
    val totalRewardToken: Long = 0L,
    val page: Int = 1,
    @SerializedName("page_size")
    val pageSize: Int = 10,
    val items: List<InviteDetailsItemData> = emptyList()
)
