/*
 * Sends a user id, phone and code; only user_id is renamed for JSON.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

data class BindPhoneRequest(
    @SerializedName("user_id") val userId: String,
    val phone: String,
    val code: String
)
