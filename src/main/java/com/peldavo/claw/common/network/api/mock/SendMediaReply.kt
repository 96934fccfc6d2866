/*
 * Simulates a one-to-one reply to a sent media draft. After 900 ms it picks a fixed text by draft
 * type, appends the reply to the caller's list and emits it via MockMessageReceiver.
 */
package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.common.network.im.mock.MockMessageReceiver
import com.peldavo.claw.pages.chat.model.LocalMediaDraft
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageSenderType
import com.peldavo.claw.pages.chat.model.MessageStatus
import com.peldavo.claw.pages.chat.model.MessageType

import java.util.UUID

import kotlinx.coroutines.delay

internal suspend fun sendMediaReply(
    conversationId: String,
    draft: LocalMediaDraft,
    list: MutableList<Message>,
) {
    delay(900)
    val reply = Message(
        id = UUID.randomUUID().toString(),
        conversationId = conversationId,
        content = when (draft.type) {
            MessageType.IMAGE -> "已收到图片，我正在基于图片内容继续处理。"
            MessageType.VIDEO -> "已收到视频，我会先解析关键片段再继续执行。"
            else -> "收到。"
        },
        sender = MessageSenderType.CLAW,
        timestamp = System.currentTimeMillis(),
        status = MessageStatus.SENT,
    )
    list.add(reply)
    MockMessageReceiver.emit(reply)
}
