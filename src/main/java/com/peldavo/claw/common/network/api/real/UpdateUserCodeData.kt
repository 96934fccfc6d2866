/*
 * Response data holding remaining_modify_count, which stays 0 when the response omits that key.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

data class UpdateUserCodeData(
    @SerializedName("remaining_modify_count") val remainingModifyCount: Int = 0,
)
