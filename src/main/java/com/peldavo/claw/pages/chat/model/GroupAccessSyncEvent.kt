/*
 * Snapshot of one group's access change, stored as JSON and broadcast.
 */
package com.peldavo.claw.pages.chat.model

data class GroupAccessSyncEvent(
    val conversationId: String,
    val accessState: GroupAccessState,
    val noticeText: String,
    val timestamp: Long
)
