/*
 * Pairs a user id with its user_sig value, read from snake_case JSON keys.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

data class UserSigData(
    @SerializedName("user_id")
    val userId: String,
    @SerializedName("user_sig")
    val userSig: String
)
