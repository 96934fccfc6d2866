package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

/**
 * Gson body sending user_id in snake_case plus an integer num.
 */
internal data class SmartGroupRecommendQueriesRequest(
    @SerializedName("user_id")
    val userId: String,
    val num: Int,
)
