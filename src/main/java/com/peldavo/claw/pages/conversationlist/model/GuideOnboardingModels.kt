/*
 * Converts org.json arrays into Kotlin collections for guide onboarding data, treating a null
 * array as empty and skipping blank entries.
 */
package com.peldavo.claw.pages.conversationlist.model

import org.json.JSONArray

/**
 * Entries are trimmed and then collapsed by the set, so [" a", "a", ""] gives {"a"}.
 */
internal fun JSONArray?.toStringSet(): Set<String> {
    if (this == null) return emptySet()
    return buildSet {
        for (index in 0 until length()) {
            val value = optString(index).trim()
            if (value.isNotBlank()) {
                add(value)
            }
        }
    }
}

internal fun JSONArray?.toGuideQuerySnapshots(): List<GuideQuerySnapshot> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            // Non-object entries and objects with a blank trimmed id are skipped, and optString
            // turns missing fields into empty strings instead of failing.
            val item = optJSONObject(index) ?: continue
            val id = item.optString("id").trim()
            if (id.isBlank()) continue
            add(
                GuideQuerySnapshot(
                    id = id,
                    query = item.optString("query"),
                    defaultGroupName = item.optString("defaultGroupName"),
                    avatar = item.optString("avatar"),
                    agentIds = item.optJSONArray("agentIds").toStringList(),
                    atAgentIds = item.optJSONArray("atAgentIds").toStringList()
                )
            )
        }
    }
}

/**
 * Unlike toStringSet, this keeps the original order and any duplicates.
 */
private fun JSONArray?.toStringList(): List<String> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            val value = optString(index).trim()
            if (value.isNotBlank()) {
                add(value)
            }
        }
    }
}
