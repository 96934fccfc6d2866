/*
 * Request body for creating a group; Gson writes userId and memberIds under the user_id and
 * member_ids keys, while name and type keep their own names.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

data class CreateGroupRequest(
    @SerializedName("user_id") val userId: String,
    val name: String,
    val type: String,
    @SerializedName("member_ids") val memberIds: List<String>
)
