/*
 * Request body of three ids (operator, group and user), each sent under a snake_case key.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

data class RemoveMemberRequest(
    @SerializedName("operator_id") val operatorId: String,
    @SerializedName("group_id") val groupId: String,
    @SerializedName("user_id") val userId: String
)
