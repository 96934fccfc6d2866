/*
 * Holds one entry of a forwarded chat record: a sender name and summary, plus optional voice,
 * image and file fields that default to empty or zero.
 */
package com.peldavo.claw.pages.chat.model

data class ForwardRecordPayloadItem(
    val senderName: String,
    val summary: String,
    val messageType: String = "TEXT",
    val timestamp: Long = 0L,
    val voiceUrl: String = "",
    val voiceDurationMs: Long = 0L,
    val imagePreviewUrl: String = "",
    val imageWidth: Int = 0,
    val imageHeight: Int = 0,
    val fileName: String = "",
    val fileSize: Long = 0L,
    val fileUrl: String = "",
    val fileMimeType: String = ""
)
