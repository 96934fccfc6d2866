/*
 * Holds one group as the server returns it, mapping snake_case JSON keys onto Kotlin properties
 * through Gson annotations, with a nullable list of members.
 */
package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.pages.conversationlist.model.GroupType
import com.google.gson.annotations.SerializedName

/**
 * On read, the avatar is taken from any of four JSON key names, and type defaults to the private
 * GroupType value.
 */
data class GroupData(
    val id: String,
    val name: String = "",
    @SerializedName(value = "avatar", alternate = ["group_avatar", "avatar_url", "group_avatar_url"])
    val avatar: String = "",
    @SerializedName("owner_id")
    val ownerId: String = "",
    @SerializedName("member_count")
    val memberCount: Int = 0,
    val type: String = GroupType.PRIVATE.value,
    @SerializedName("im_group_id")
    val imGroupId: String = "",
    val description: String = "",
    @SerializedName("updated_at")
    val updatedAt: String = "",
    val members: List<GroupMemberData>? = null
)
