/*
 * Immutable result of reading one message: a required MessageType plus optional text, attachments,
 * system event, retraction flag and quote fields.
 */
package com.peldavo.claw.common.network.im.tencent

import com.peldavo.claw.pages.chat.model.FileMeta
import com.peldavo.claw.pages.chat.model.MediaAttachment
import com.peldavo.claw.pages.chat.model.MessageType
import com.peldavo.claw.pages.chat.model.SystemEventType
import com.peldavo.claw.pages.chat.model.VoiceMeta

/**
 * Only type lacks a default, so a payload built from type alone has empty text, no metadata, is
 * not retracted and quotes nothing.
 */
internal data class ParsedPayload(
    val type: MessageType,
    val content: String = "",
    val media: MediaAttachment? = null,
    val fileMeta: FileMeta? = null,
    val voiceMeta: VoiceMeta? = null,
    val systemEventType: SystemEventType? = null,
    val isRetracted: Boolean = false,
    val quotedMessageId: String? = null,
    val quotedSenderUserId: String = "",
    val quotedPreview: String = ""
)
