/*
 * Pairs user and team ids, serialized under snake_case keys by Gson.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

data class TeamInfoRequest(
    @SerializedName("user_id") val userId: String,
    @SerializedName("team_id") val teamId: String,
)
