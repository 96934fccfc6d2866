package com.peldavo.claw.pages.conversationlist.model

/**
 * Delete event keyed by id plus type, carrying no raw id. groupDeleted lists the deleted group of a
 * group conversation.
 */
data class ConversationDeleteUpdate(
    val conversationId: String,
    val conversationType: ConversationType,
    val kind: ConversationDeleteSyncType = ConversationDeleteSyncType.DELETE_UPDATED,
) {
    val groupDeleted: List<GroupDeleteState>
        get() = if (conversationType == ConversationType.GROUP) listOf(GroupDeleteState(conversationId, true)) else emptyList()
}

data class GroupDeleteState(
    val groupId: String?,
    val deleted: Boolean?,
)
