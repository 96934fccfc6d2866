/*
 * Group message send body, mapped by Gson to snake_case keys through @SerializedName. msgType
 * defaults to "text", and content, each media payload and the quote reply stay null unless given.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

/**
 * Mention fields default to an empty list and false rather than null, so they are always set.
 */
internal data class SendGroupMessageRequest(
    @SerializedName("user_id") val userId: String,
    @SerializedName("group_id") val groupId: String,
    @SerializedName("msg_type") val msgType: String = "text",
    val content: String? = null,
    val image: MessageImagePayload? = null,
    val file: MessageFilePayload? = null,
    val voice: MessageVoicePayload? = null,
    val video: MessageVideoPayload? = null,
    val custom: MessageCustomPayload? = null,
    @SerializedName("at_user_ids") val atUserIds: List<String> = emptyList(),
    @SerializedName("at_all") val atAll: Boolean = false,
    @SerializedName("quote_reply") val quoteReply: QuoteReplyRequest? = null,
)
