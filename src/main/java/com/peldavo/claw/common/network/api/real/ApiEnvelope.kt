/*
 * Wraps any response payload with an error code and message read from snake_case JSON keys.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

data class ApiEnvelope<out T>(
    @SerializedName("error_code") val errorCode: Int,
    @SerializedName("error_message") val errorMessage: String,
    val data: T
)
