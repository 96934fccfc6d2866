/*
 * Login body where only phone and code are required.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

/**
 * Terminal defaults to mobile and the three id keys to empty strings; a null risk_params is left
 * out by a default Gson instance.
 */
internal data class SmsLoginPayload(
    val phone: String,
    val code: String,
    val terminal: String = "mobile",
    @SerializedName("inviter_id")
    val inviterId: String = "",
    @SerializedName("group_id")
    val groupId: String = "",
    @SerializedName("lobster_id")
    val lobsterId: String = "",
    @SerializedName("risk_params")
    val riskParams: SmsLoginRiskParams? = null,
)
