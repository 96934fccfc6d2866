/*
 * Request body carrying a user id and query ids under snake_case JSON keys.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

data class GuideQuerySubmitRequest(
    @SerializedName("user_id")
    val userId: String,
    @SerializedName("query_ids")
    val queryIds: List<String>
)
