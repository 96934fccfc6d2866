/*
 * Guide query entry with its agent id lists, deriving a display title and description from the
 * query fields.
 */
package com.peldavo.claw.common.network.api

data class GuideQueryItem(
    val id: String,
    val query: String,
    val defaultGroupName: String = "",
    val avatar: String = "",
    val agentIds: List<String> = emptyList(),
    val atAgentIds: List<String> = emptyList()
) {
    /**
     * A blank group name falls back to the query text, e.g. "  " shows the query.
     */
    val title: String
        get() = if (defaultGroupName.isBlank()) query else defaultGroupName

    val description: String
        get() = query
}
