/*
 * Request body of user and group ids, both required, serialized as snake_case keys.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

data class LeaveGroupRequest(
    @SerializedName("user_id")
    val userId: String,
    @SerializedName("group_id")
    val groupId: String
)
