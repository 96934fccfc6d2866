/*
 * Holds whether a user code is available and how many modifications remain, defaulting to false
 * and 0.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

data class CheckUserCodeData(
    val available: Boolean = false,
    @SerializedName("remaining_modify_count") val remainingModifyCount: Int = 0
)
