/*
 * Describes one forwarded message line; only sender and summary are required, and every other
 * field defaults to TEXT, zero, empty or null.
 */
package com.peldavo.claw.pages.chat.view

import com.peldavo.claw.pages.chat.model.FileMeta
import com.peldavo.claw.pages.chat.model.MessageType
import com.peldavo.claw.pages.chat.model.VoiceMeta

data class ForwardRecordItem(
    val senderName: String,
    val summary: String,
    val timeLabel: String = "",
    val messageType: MessageType = MessageType.TEXT,
    val voiceMeta: VoiceMeta? = null,
    val timestamp: Long = 0L,
    val imagePreviewUrl: String = "",
    val imageWidth: Int? = null,
    val imageHeight: Int? = null,
    val fileMeta: FileMeta? = null
)
