package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

/**
 * Gson body sending user_id in snake_case, query text and an integer num.
 */
internal data class SmartGroupRecommendRequest(
    @SerializedName("user_id")
    val userId: String,
    val query: String,
    val num: Int,
)
