/*
 * Request body to join a group by invite, naming the group and the inviting user.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

data class GroupInviteJoinRequest(
    @SerializedName("group_id")
    val groupId: String,
    @SerializedName("inviter_id")
    val inviterId: String
)
