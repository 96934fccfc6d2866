package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

/**
 * Null status or type is omitted under Gson defaults, leaving only user_id.
 */
data class GetTodosRequest(
    @SerializedName("user_id") val userId: String,
    val status: Int? = null,
    val type: String? = null,
)
