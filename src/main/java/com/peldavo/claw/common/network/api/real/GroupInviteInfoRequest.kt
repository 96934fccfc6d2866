/*
 * Request body for the invite details of a group, where invite_id may be left empty.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

data class GroupInviteInfoRequest(
    @SerializedName("group_id")
    val groupId: String,
    @SerializedName("invite_id")
    val inviteId: String = ""
)
