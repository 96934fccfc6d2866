/*
 * Sends a user id, email and code; only user_id is renamed for JSON.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

data class BindEmailRequest(
    @SerializedName("user_id") val userId: String,
    val email: String,
    val code: String
)
