/*
 * Request body naming a user and a group, sent as user_id and group_id.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

data class GroupInfoRequest(
    @SerializedName("user_id")
    val userId: String,
    @SerializedName("group_id")
    val groupId: String
)
