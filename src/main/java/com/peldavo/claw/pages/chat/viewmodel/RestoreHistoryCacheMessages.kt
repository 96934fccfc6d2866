/*
 * Restores cached messages for a conversation, then fills in missing file sizes before returning
 * them for display.
 */
package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.conversationlist.model.ConversationType

internal suspend fun ChatViewModel.restoreHistoryCacheMessages(
    conversationId: String,
    conversationType: ConversationType,
    conversationContext: ChatViewModel.FileSizeHydrationConversation
): List<Message> {
    // When called from restoreHistoryCacheAsync, this runs on the IO dispatcher.
    val cached = restoreHistoryCache(conversationId, conversationType)
    return hydrateMissingFileSizesBeforeDisplay(cached, conversationContext)
}
