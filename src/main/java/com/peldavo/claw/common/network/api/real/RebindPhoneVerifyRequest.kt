/*
 * Request body; Gson writes phone and code under their own property names.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

data class RebindPhoneVerifyRequest(
    @SerializedName("user_id") val userId: String,
    val phone: String,
    val code: String
)
