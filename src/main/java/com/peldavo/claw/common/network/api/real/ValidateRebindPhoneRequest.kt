/*
 * Pairs a user id with the new phone number, written under snake_case keys.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

data class ValidateRebindPhoneRequest(
    @SerializedName("user_id")
    val userId: String,
    @SerializedName("new_phone")
    val newPhone: String
)
