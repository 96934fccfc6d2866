/*
 * Holds one chosen guide query. title shows defaultGroupName, or the query text when that name is
 * blank.
 */
package com.peldavo.claw.pages.conversationlist.model

data class GuideQuerySnapshot(
    val id: String,
    val query: String,
    val defaultGroupName: String = "",
    val avatar: String = "",
    val agentIds: List<String> = emptyList(),
    val atAgentIds: List<String> = emptyList(),
) {
    val title: String
        get() = defaultGroupName.ifBlank { query }
}
