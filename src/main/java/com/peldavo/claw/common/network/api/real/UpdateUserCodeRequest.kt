/*
 * User code change body that sends userId and userCode as user_id and user_code.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

data class UpdateUserCodeRequest(
    @SerializedName("user_id") val userId: String,
    @SerializedName("user_code") val userCode: String,
)
