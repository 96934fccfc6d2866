/*
 * Group avatar body: Gson sends avatar beside the user_id and group_id keys.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

data class UpdateGroupAvatarRequest(
    @SerializedName("user_id")
    val userId: String,
    @SerializedName("group_id")
    val groupId: String,
    val avatar: String,
)
