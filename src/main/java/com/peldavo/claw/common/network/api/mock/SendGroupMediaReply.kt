/*
 * Simulates a group member answering a sent image or video. After 800 ms it builds a CLAW-sent
 * reply naming another member, appends it to the caller's list and then emits it through
 * MockMessageReceiver.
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

internal suspend fun sendGroupMediaReply(
    groupId: String,
    draft: LocalMediaDraft,
    list: MutableList<Message>,
    userId: String,
) {
    delay(800)
    // An unknown group id, or a group whose only member is the sender, falls through to the fixed
    // fallback name.
    val group = MockApiService.groupsById[groupId]
    // The reply comes from the first group member other than the sender.
    val clawName = group?.members?.find { it.userId != userId }?.nickname ?: "群友"
    val reply = Message(
        id = UUID.randomUUID().toString(),
        conversationId = groupId,
        content = when (draft.type) {
            MessageType.IMAGE -> "$clawName 已查看这张图片"
            MessageType.VIDEO -> "$clawName 已查看这段视频"
            else -> "$clawName 收到"
        },
        sender = MessageSenderType.CLAW,
        timestamp = System.currentTimeMillis(),
        status = MessageStatus.SENT,
    )
    // The reply is added before it is emitted, so a listener that reads this same list already
    // finds it there.
    list.add(reply)
    MockMessageReceiver.emit(reply)
}
