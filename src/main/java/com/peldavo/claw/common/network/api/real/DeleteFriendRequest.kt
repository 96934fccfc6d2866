/*
 * Request body for deleting a friend; Gson sends both ids under the user_id and friend_id keys.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

data class DeleteFriendRequest(
    @SerializedName("user_id") val userId: String,
    @SerializedName("friend_id") val friendId: String
)
