package com.peldavo.claw.pages.chat.api

import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.common.network.api.mock.MockApiService
import com.peldavo.claw.common.network.api.real.RealApiService
import com.peldavo.claw.common.network.im.IMClient
import com.peldavo.claw.pages.conversationlist.model.ConversationType

internal suspend fun chatApiClearConversationHistory(
    conversationId: String,
    conversationType: ConversationType,
    rawConversationId: String
) {
    // Clears IM history first; local history is cleared only when ApiProvider.apiService is a
    // RealApiService, the mock's messages when it is the mock.
    IMClient.clearConversationHistory(conversationId, conversationType, rawConversationId)
    (ApiProvider.apiService as? RealApiService)?.clearLocalConversationHistory(
        conversationId,
        conversationType,
        rawConversationId
    )
    (ApiProvider.apiService as? MockApiService)?.clearConversationHistory(conversationId)
}
