/*
 * One-to-one message send body addressed by destUserId. It has the same payload fields as the
 * group request, minus the group and mention fields, and unset payloads stay null.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

/**
 * msgType defaults to "text" but content defaults to null, so a text message needs content passed
 * in.
 */
internal data class SendMessageRequest(
    @SerializedName("user_id") val userId: String,
    @SerializedName("dest_user_id") val destUserId: String,
    @SerializedName("msg_type") val msgType: String = "text",
    val content: String? = null,
    val image: MessageImagePayload? = null,
    val file: MessageFilePayload? = null,
    val voice: MessageVoicePayload? = null,
    val video: MessageVideoPayload? = null,
    val custom: MessageCustomPayload? = null,
    @SerializedName("quote_reply") val quoteReply: QuoteReplyRequest? = null,
)
