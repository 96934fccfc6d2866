/*
 * Loads the user's groups through loadShareTargetList with an 8,000 ms timeout, the same as
 * friends and double that of conversations.
 */
package com.peldavo.claw.pages.teamartifacts.view

import com.peldavo.claw.pages.chat.api.ChatApi
import com.peldavo.claw.pages.conversationlist.model.GroupInfo

internal suspend fun loadGroupShareTargets(chatApi: ChatApi, userId: String): List<GroupInfo> {
    return loadShareTargetList(timeoutMs = 8_000L) {
        fetchGroups(chatApi, userId)
    }
}
