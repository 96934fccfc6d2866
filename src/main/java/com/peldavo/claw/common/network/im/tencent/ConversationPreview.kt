/*
 * Immutable value holding preview text, a type label and a sender name, compared field by field.
 */
package com.peldavo.claw.common.network.im.tencent

internal data class ConversationPreview(
    val text: String,
    val type: String,
    val senderName: String
)
