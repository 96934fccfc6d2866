/*
 * Profile update body where nickname and avatar are both required, and userId is sent as user_id.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

data class UpdateProfileRequest(
    @SerializedName("user_id")
    val userId: String,
    val nickname: String,
    val avatar: String,
)
