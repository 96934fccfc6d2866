/*
 * Describes a voice clip by duration in milliseconds, remote url, optional local uri and message
 * id.
 */
package com.peldavo.claw.pages.chat.model

data class VoiceMeta(
    val durationMs: Long = 0L,
    val url: String = "",
    val localUri: String? = null,
    val messageId: String = ""
)
