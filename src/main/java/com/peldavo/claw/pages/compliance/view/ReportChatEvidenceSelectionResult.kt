/*
 * Selected message ids for one conversation, stamped with creation time by default.
 */
package com.peldavo.claw.pages.compliance.view

data class ReportChatEvidenceSelectionResult(
    val conversationId: String,
    val selectedMessageIds: Set<String>,
    val updatedAt: Long = System.currentTimeMillis()
)
