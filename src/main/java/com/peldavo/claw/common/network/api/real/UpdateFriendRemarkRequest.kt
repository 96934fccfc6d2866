/*
 * Gson body for setting a friend's remark, with JSON keys user_id, friend_id and remark.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

data class UpdateFriendRemarkRequest(
    @SerializedName("user_id")
    val userId: String,
    @SerializedName("friend_id")
    val friendId: String,
    val remark: String,
)
