/*
 * One media item to preview; thumbnailUri defaults to sourceUri and caption to empty.
 */
package com.peldavo.claw.pages.chat.view

import com.peldavo.claw.pages.chat.model.MessageType

data class MediaPreviewEntry(
    val messageId: String,
    val messageType: MessageType,
    val sourceUri: String,
    val thumbnailUri: String = sourceUri,
    val caption: String = ""
)
