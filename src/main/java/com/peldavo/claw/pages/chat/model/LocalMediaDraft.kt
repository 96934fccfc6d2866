package com.peldavo.claw.pages.chat.model

// 消息的本地媒体草稿
data class LocalMediaDraft(
    val clientMessageId: String,
    val type: MessageType,
    val localUri: String,
    val mimeType: String,
    val fileName: String,
    val width: Int? = null,
    val height: Int? = null,
    val sizeBytes: Long? = null,
    val durationSec: Long? = null
)
