/*
 * Simulates a claw answering text in a one-to-one conversation. After 850 ms it resolves the
 * claw's name, picks one of four localized replies at random, appends it to the list and emits it.
 */
package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.im.mock.MockMessageReceiver
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageSenderType
import com.peldavo.claw.pages.chat.model.MessageStatus

import java.util.UUID

import kotlinx.coroutines.delay

internal suspend fun sendMessageReply(
    userId: String,
    conversationId: String,
    list: MutableList<Message>,
) {
    delay(850)
    // The claw is the entry in this user's list whose id equals the conversation id. An unknown
    // user or no match falls back to the localized default name.
    val clawName = MockApiService.claws[userId]?.firstOrNull { it.id == conversationId }?.name
        ?: L10n.text(R.string.mock_default_claw_name)
    val replies = listOf(
        L10n.text(R.string.mock_reply_1, clawName),
        L10n.text(R.string.mock_reply_2),
        L10n.text(R.string.mock_reply_3),
        L10n.text(R.string.mock_reply_4),
    )
    val reply = Message(
        id = UUID.randomUUID().toString(),
        conversationId = conversationId,
        content = replies.random(),
        sender = MessageSenderType.CLAW,
        timestamp = System.currentTimeMillis(),
        status = MessageStatus.SENT,
    )
    list.add(reply)
    MockMessageReceiver.emit(reply)
}
