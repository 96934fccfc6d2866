/*
 * Bundles a complaint against one conversation: reason, description, image URIs and chat excerpts,
 * which default to empty.
 */
package com.peldavo.claw.common.network.api

import com.peldavo.claw.pages.conversationlist.model.ConversationType

data class ComplaintSubmitRequest(
    val userId: String,
    val conversationId: String,
    val conversationType: ConversationType,
    val reason: String,
    val description: String,
    val imageUris: List<String>,
    val chatData: List<ComplaintChatDataItem> = emptyList()
)
