/*
 * Describes one message inside a merged forward: sender details, a type string defaulting to
 * "text", optional media metadata, and an optional nested MergeForwardBundle.
 */
package com.peldavo.claw.pages.chat.model

/**
 * Each property is nullable but has a default, so an absent value can appear either as null or as
 * that default.
 */
data class MergeForwardItem(
    val id: String? = "",
    val sender: String? = "",
    val senderName: String? = "",
    val senderAvatar: String? = "",
    val isSent: Boolean? = null,
    val type: String? = "text",
    val content: String? = "",
    val url: String? = "",
    val fileName: String? = "",
    val fileSize: Long? = 0L,
    val imageMeta: MergeForwardImageMeta? = null,
    val videoMeta: MergeForwardVideoMeta? = null,
    val voiceMeta: MergeForwardVoiceMeta? = null,
    val timestamp: String? = "",
    val mergeForward: MergeForwardBundle? = null,
)
