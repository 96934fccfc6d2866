/*
 * Describes one group member as the server sends it, linking a member record id, a user id and a
 * group id, with an optional nested user object.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

/**
 * On read, the avatar is taken from any of eight JSON key spellings, while userCode and user are
 * nullable.
 */
data class GroupMemberData(
    val id: String,
    @SerializedName("user_id")
    val userId: String,
    @SerializedName("user_code")
    val userCode: String? = null,
    @SerializedName("group_id")
    val groupId: String,
    val nickname: String = "",
    @SerializedName(value = "avatar", alternate = ["avatar_url", "avatarUrl", "face_url", "faceUrl", "icon", "icon_url", "iconUrl"])
    val avatar: String = "",
    val role: String = "",
    @SerializedName("joined_at")
    val joinedAt: String = "",
    val user: UserData? = null
)
