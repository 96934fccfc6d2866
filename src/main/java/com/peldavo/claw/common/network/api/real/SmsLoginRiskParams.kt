package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

/**
 * Nested risk_params object whose deviceToken key defaults to an empty string.
 */
internal data class SmsLoginRiskParams(
    @SerializedName("deviceToken")
    val deviceToken: String = "",
)
