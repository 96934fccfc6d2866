/*
 * Describes an operator acting on a target team member; role is optional and defaults to null.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

data class TeamMemberOperationRequest(
    @SerializedName("team_id") val teamId: String,
    @SerializedName("operator_id") val operatorId: String,
    @SerializedName("target_user_id") val targetUserId: String,
    val role: String? = null,
)
