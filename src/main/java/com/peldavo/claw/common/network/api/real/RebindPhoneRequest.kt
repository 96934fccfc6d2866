/*
 * Gson request body holding a user id, a new phone and a new code under snake_case keys.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

data class RebindPhoneRequest(
    @SerializedName("user_id") val userId: String,
    @SerializedName("new_phone") val newPhone: String,
    @SerializedName("new_code") val newCode: String
)
