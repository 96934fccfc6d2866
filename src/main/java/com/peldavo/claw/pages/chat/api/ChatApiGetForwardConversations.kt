/*
 * Returns IMClient's conversation list, unlike chatApiGetConversations, which asks ApiProvider and
 * needs a user id.
 */
package com.peldavo.claw.pages.chat.api

import com.peldavo.claw.common.network.im.IMClient
import com.peldavo.claw.pages.conversationlist.model.Conversation

internal suspend fun chatApiGetForwardConversations(): List<Conversation> =
    IMClient.getConversations()
