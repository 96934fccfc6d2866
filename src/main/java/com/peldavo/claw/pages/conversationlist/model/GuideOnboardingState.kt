/*
 * Saves the onboarding guide overlay's progress as a JSON string and restores it. toJson writes
 * every field, including the nested query snapshots, and fromJson reads each one back. A missing
 * key falls back to the same value the constructor uses. A round trip keeps the state, except that
 * agent id lists come back trimmed with blank entries removed.
 */
package com.peldavo.claw.pages.conversationlist.model

import org.json.JSONArray
import org.json.JSONObject

data class GuideOnboardingState(
    val stage: GuideOverlayStage = GuideOverlayStage.DEPLOYING,
    val expanded: Boolean = true,
    val skipMode: Boolean = false,
    val deployStartedAt: Long = System.currentTimeMillis(),
    val submittedAt: Long = 0,
    val selectedQueries: List<GuideQuerySnapshot> = emptyList(),
    val createdQueryIds: Set<String> = emptySet(),
    val failedQueryIds: Set<String> = emptySet(),
) {
    /**
     * The stage is stored as its lowercase value string, not as the enum name, because
     * GuideOverlayStage.from matches on that string when reading back.
     */
    fun toJson(): String {
        return JSONObject()
            .put("stage", stage.value)
            .put("expanded", expanded)
            .put("skipMode", skipMode)
            .put("deployStartedAt", deployStartedAt)
            .put("submittedAt", submittedAt)
            .put(
                "selectedQueries",
                JSONArray().apply {
                    selectedQueries.forEach { item ->
                        put(
                            JSONObject()
                                .put("id", item.id)
                                .put("query", item.query)
                                .put("defaultGroupName", item.defaultGroupName)
                                .put("avatar", item.avatar)
                                .put(
                                    "agentIds",
                                    JSONArray().apply {
                                        // Each id is trimmed and blank ids are dropped, so ["a ",
                                        // " "] is written as ["a"]. The atAgentIds list below gets
                                        // the same treatment.
                                        item.agentIds.forEach { agentId ->
                                            val normalizedId = agentId.trim()
                                            if (normalizedId.isNotBlank()) {
                                                put(normalizedId)
                                            }
                                        }
                                    },
                                )
                                .put(
                                    "atAgentIds",
                                    JSONArray().apply {
                                        item.atAgentIds.forEach { agentId ->
                                            val normalizedId = agentId.trim()
                                            if (normalizedId.isNotBlank()) {
                                                put(normalizedId)
                                            }
                                        }
                                    },
                                ),
                        )
                    }
                },
            )
            .put(
                "createdQueryIds",
                JSONArray().apply {
                    // Unlike the agent id lists, the created and failed id sets are written
                    // exactly as held, in the set's iteration order.
                    createdQueryIds.forEach(::put)
                },
            )
            .put(
                "failedQueryIds",
                JSONArray().apply {
                    failedQueryIds.forEach(::put)
                },
            )
            .toString()
    }

    companion object {
        fun fromJson(raw: String): GuideOnboardingState? {
            // Blank input returns null rather than a default state.
            if (raw.isBlank()) {
                return null
            }
            // Malformed JSON and any exception thrown while building the state are caught and
            // turned into null, so callers need only one null check.
            return runCatching {
                val json = JSONObject(raw)
                // An unrecognised or absent stage string becomes DEPLOYING through
                // GuideOverlayStage.from. A missing deployStartedAt is filled with the current
                // time at the moment of reading, not the time the state was saved.
                GuideOnboardingState(
                    stage = GuideOverlayStage.from(json.optString("stage", GuideOverlayStage.DEPLOYING.value)),
                    expanded = json.optBoolean("expanded", true),
                    skipMode = json.optBoolean("skipMode", false),
                    deployStartedAt = json.optLong("deployStartedAt", System.currentTimeMillis()),
                    submittedAt = json.optLong("submittedAt", 0),
                    selectedQueries = json.optJSONArray("selectedQueries").toGuideQuerySnapshots(),
                    createdQueryIds = json.optJSONArray("createdQueryIds").toStringSet(),
                    failedQueryIds = json.optJSONArray("failedQueryIds").toStringSet(),
                )
            }.getOrNull()
        }
    }
}
