/*
 * Request body naming one user and one conversation, serialized as user_id and conversation_id.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

internal data class ConversationOperationRequest(
    @SerializedName("user_id")
    val userId: String,
    @SerializedName("conversation_id")
    val conversationId: String,
)
