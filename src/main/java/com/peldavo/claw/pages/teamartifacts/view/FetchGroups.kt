/*
 * Suspending wrapper that returns the given user's groups straight from ChatApi.getGroups, without
 * any filtering.
 */
package com.peldavo.claw.pages.teamartifacts.view

import com.peldavo.claw.pages.chat.api.ChatApi
import com.peldavo.claw.pages.conversationlist.model.GroupInfo

internal suspend fun fetchGroups(chatApi: ChatApi, userId: String): List<GroupInfo> {
    return chatApi.getGroups(userId)
}
