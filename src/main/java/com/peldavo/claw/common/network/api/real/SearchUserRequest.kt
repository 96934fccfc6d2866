/*
 * Request body pairing a user id with a query string for Gson.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

data class SearchUserRequest(
    @SerializedName("user_id") val userId: String,
    val query: String
)
