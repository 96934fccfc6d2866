/*
 * Implements IMPlatformClient without side effects: init, login, logout, data-mode changes and
 * every conversation action return without doing anything, both queries return empty lists, and
 * isLoggedIn reports true. Messages reach observers only when code calls emit on the shared
 * MockMessageReceiver.
 */
package com.peldavo.claw.common.network.im.mock

import android.app.Application
import com.peldavo.claw.common.network.im.IMPlatformClient
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.conversationlist.model.Conversation
import com.peldavo.claw.pages.conversationlist.model.ConversationType

object MockIMClient : IMPlatformClient {

    /**
     * Exposes the MockMessageReceiver singleton itself, so whatever is passed to its emit goes to
     * collectors of this client's receiver.
     */
    override val messageReceiver: MockMessageReceiver = MockMessageReceiver

    override fun init(application: Application) {
        // Mock implementation intentionally no-op.
    }

    override suspend fun login(imUserId: String, userSig: String) {}

    override suspend fun logout() {}

    /**
     * Stays true whatever login or logout calls came before, so checks on login state always pass.
     */
    override fun isLoggedIn(): Boolean = true

    override fun onDataModeChanged(useMock: Boolean) {}

    /**
     * count is ignored; the result is empty for any conversation.
     */
    override suspend fun getHistoryMessages(
        conversationId: String,
        conversationType: ConversationType,
        count: Int
    ): List<Message> = emptyList()

    override suspend fun getConversations(): List<Conversation> = emptyList()

    override suspend fun markConversationRead(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String
    ) {
    }

    override suspend fun pinConversation(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String,
        pinned: Boolean
    ) {
    }

    override suspend fun muteConversation(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String,
        muted: Boolean
    ) {
    }

    override suspend fun deleteConversation(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String
    ) {
    }

    override suspend fun clearConversationHistory(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String
    ) {
    }
}
