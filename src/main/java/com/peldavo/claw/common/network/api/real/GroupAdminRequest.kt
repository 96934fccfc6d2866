/*
 * Body naming an operator, a group and a member by id, each under a snake_case key.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

data class GroupAdminRequest(
    @SerializedName("operator_id") val operatorId: String,
    @SerializedName("group_id") val groupId: String,
    @SerializedName("member_id") val memberId: String,
)
