/*
 * Holds one system notification with its type, texts, processing status and unread flag; every
 * field is required, and both timestamps are Long values.
 */
package com.peldavo.claw.common.network.api

data class SystemNotificationItem(
    val id: String,
    val type: String,
    val title: String,
    val resultText: String,
    val remark: String,
    val targetName: String,
    val reason: String,
    val processedStatus: String,
    val processedAt: Long,
    val createdAt: Long,
    val unread: Boolean
)
