/*
 * Request body for a quote reply, with msg_id, sender and content fields.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

internal data class QuoteReplyRequest(
    @SerializedName("msg_id") val msgId: String,
    val sender: String,
    val content: String,
)
