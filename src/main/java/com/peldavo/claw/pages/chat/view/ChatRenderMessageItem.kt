/*
 * Pairs a source message with the message to render, its segment position and a row key.
 */
package com.peldavo.claw.pages.chat.view

import com.peldavo.claw.pages.chat.model.Message

internal data class ChatRenderMessageItem(
    val key: String,
    val source: Message,
    val message: Message,
    val segmentIndex: Int,
    val segmentCount: Int,
)
