/*
 * Holds a message's content and sender, stamped with the construction time and TEXT type unless
 * given.
 */
package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.pages.chat.model.MessageType

data class MockSeedMessage(
    val content: String,
    val senderUserId: String,
    val timestamp: Long = System.currentTimeMillis(),
    val type: MessageType = MessageType.TEXT
)
