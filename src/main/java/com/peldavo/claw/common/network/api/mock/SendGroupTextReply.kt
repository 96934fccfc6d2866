/*
 * Works like the group media reply, but for text. After 1000 ms it echoes the sent text under
 * another member's nickname, appends the reply to the list and emits it.
 */
package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.common.network.im.mock.MockMessageReceiver
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageSenderType
import com.peldavo.claw.pages.chat.model.MessageStatus

import java.util.UUID

import kotlinx.coroutines.delay

internal suspend fun sendGroupTextReply(
    groupId: String,
    text: String,
    list: MutableList<Message>,
    userId: String,
) {
    delay(1000)
    val group = MockApiService.groupsById[groupId]
    // The reply comes from the first group member other than the sender.
    val clawName = group?.members?.find { it.userId != userId }?.nickname ?: "群友"
    val reply = Message(
        id = UUID.randomUUID().toString(),
        conversationId = groupId,
        content = "$clawName 收到：$text",
        sender = MessageSenderType.CLAW,
        timestamp = System.currentTimeMillis(),
        status = MessageStatus.SENT,
    )
    // Adding before emitting keeps the list current for anything that reacts to the emitted
    // message.
    list.add(reply)
    MockMessageReceiver.emit(reply)
}
