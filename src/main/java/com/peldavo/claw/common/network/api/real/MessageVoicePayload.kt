/*
 * Holds a voice message's URL, size and second count; without @SerializedName, Gson keys follow
 * the property names.
 */
package com.peldavo.claw.common.network.api.real

internal data class MessageVoicePayload(
    val url: String,
    val size: Long,
    val second: Int
)
