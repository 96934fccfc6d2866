/*
 * Request body naming a user, a conversation and a target message, all required non-null strings.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

data class ReplyThreadRequest(
    @SerializedName("user_id") val userId: String,
    @SerializedName("conversation_id") val conversationId: String,
    @SerializedName("target_message_id") val targetMessageId: String,
)
