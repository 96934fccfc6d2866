/*
 * Pairs a user id with a user code, sent under the user_id and user_code keys.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

data class CheckUserCodeRequest(
    @SerializedName("user_id") val userId: String,
    @SerializedName("user_code") val userCode: String
)
