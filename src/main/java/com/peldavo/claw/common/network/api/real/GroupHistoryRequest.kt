/*
 * Request body for a user's message history in one group, defaulting to seven days and a limit of
 * 500.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

data class GroupHistoryRequest(
    @SerializedName("user_id")
    val userId: String,
    @SerializedName("group_id")
    val groupId: String,
    val days: Int = 7,
    val limit: Int = 500
)
