/*
 * Friend request body; message may be null, and source is "search" unless the caller passes
 * another value.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

data class SendFriendRequest(
    @SerializedName("user_id") val userId: String,
    @SerializedName("friend_id") val friendId: String,
    val message: String? = null,
    val source: String = "search"
)
