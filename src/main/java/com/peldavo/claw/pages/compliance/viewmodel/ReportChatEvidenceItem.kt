/*
 * Pairs a message's id, one-line preview and timestamp with the chat data sent when it is
 * reported.
 */
package com.peldavo.claw.pages.compliance.viewmodel

import com.peldavo.claw.common.network.api.ComplaintChatDataItem

data class ReportChatEvidenceItem(
    val id: String,
    val preview: String,
    val timestamp: Long,
    val chatData: ComplaintChatDataItem
)
