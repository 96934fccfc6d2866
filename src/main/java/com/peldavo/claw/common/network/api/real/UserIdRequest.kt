/*
 * Body with one field, which Gson serializes as user_id.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

data class UserIdRequest(
    @SerializedName("user_id") val userId: String
)
