/*
 * Sends file metadata as a message and returns the resulting Message, choosing the group or
 * one-to-one endpoint on apiService from the conversation type.
 */
package com.peldavo.claw.pages.chat.api

import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.pages.chat.model.FileMeta
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.conversationlist.model.ConversationType

suspend fun sendFileMessage(
    conversationType: ConversationType,
    conversationId: String,
    userId: String,
    fileMeta: FileMeta
): Message = if (conversationType == ConversationType.GROUP) {
    // For GROUP, conversationId is passed as groupId.
    ApiProvider.apiService.sendGroupFileMessage(
        groupId = conversationId,
        userId = userId,
        fileMeta = fileMeta
    )
} else {
    // Every type other than GROUP takes this branch.
    ApiProvider.apiService.sendFileMessage(
        conversationId = conversationId,
        userId = userId,
        fileMeta = fileMeta
    )
}
