/*
 * Group the list should open after a smart group is claimed, with its display name.
 */
package com.peldavo.claw.pages.conversationlist.viewmodel

data class PendingSmartGroupGuideChatTarget(
    val groupId: String,
    val groupName: String
)
