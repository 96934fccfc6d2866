/*
 * Carries a user id, a group id and the member ids, serialized by Gson under snake_case keys.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

data class AddMembersRequest(
    @SerializedName("user_id") val userId: String,
    @SerializedName("group_id") val groupId: String,
    @SerializedName("member_ids") val memberIds: List<String>
)
