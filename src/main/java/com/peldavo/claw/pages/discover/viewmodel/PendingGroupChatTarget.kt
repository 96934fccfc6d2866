/*
 * Group chat destination that DiscoverViewModel queues once for the UI to open.
 */
package com.peldavo.claw.pages.discover.viewmodel

data class PendingGroupChatTarget(
    val groupId: String,
    val groupName: String,
    val rawGroupId: String = "",
    val avatar: String = "",
    val lastMessage: String = "",
)
