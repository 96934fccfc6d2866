/*
 * Message search request body; only the user, conversation and keyword must be given.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

/**
 * If the defaults are kept, the request asks for page 1 with page_size 80 and a null msg_type.
 */
data class SearchMessagesRequest(
    @SerializedName("user_id") val userId: String,
    @SerializedName("conversation_id") val conversationId: String,
    val keyword: String,
    @SerializedName("msg_type") val msgType: String? = null,
    val page: Int = 1,
    @SerializedName("page_size") val pageSize: Int = 80,
)
