/*
 * Keeps a per-user map from public agent id to avatar string, held in memory and saved as a JSON
 * snapshot through ApiCacheManager. rememberAll trims the input and drops entries with
 * non-positive ids or blank avatars. It merges the rest into the current map and saves only when
 * something changed. avatarFor looks entries up. Both paths load data through readAvatarsLocked
 * under one lock, and both do nothing when the trimmed user id is blank.
 */
package com.peldavo.claw.pages.discover.model

import com.peldavo.claw.common.storage.ApiCacheManager
import com.peldavo.claw.features.auth.AuthState
import com.google.gson.Gson

internal object PublicAgentAvatarSync {
    private const val CACHE_NAMESPACE = "public_agent_avatars"
    private const val CACHE_KEY = "default"

    private data class PublicAgentAvatarCacheSnapshot(
        val avatars: Map<String, String> = emptyMap(),
        val cachedAt: Long = 0L
    )

    private val gson = Gson()
    private val lock = Any()
    /**
     * In-memory layer keyed by trimmed user id; once a user's entry is loaded, the stored payload
     * is not read again.
     */
    private val avatarsByUserId = mutableMapOf<String, Map<Int, String>>()

    fun remember(publicAgentId: Int, avatar: String) {
        rememberAll(listOf(publicAgentId to avatar))
    }

    fun rememberAll(items: Iterable<Pair<Int, String>>) {
        val userId = AuthState.userId().trim()
        if (userId.isBlank()) {
            return
        }
        val normalized = items
            .mapNotNull { (id, avatar) ->
                val normalizedAvatar = avatar.trim()
                if (id <= 0 || normalizedAvatar.isBlank()) {
                    null
                } else {
                    id to normalizedAvatar
                }
            }
        if (normalized.isEmpty()) {
            return
        }

        synchronized(lock) {
            // Loads existing entries first, so new ones are merged in rather than replacing the
            // stored map.
            val current = readAvatarsLocked(userId).toMutableMap()
            var changed = false
            normalized.forEach { (id, avatar) ->
                if (current[id] != avatar) {
                    current[id] = avatar
                    changed = true
                }
            }
            // No write happens when every item already matches, e.g. remembering (5, "a.png") when
            // id 5 already maps to "a.png".
            if (!changed) {
                return
            }

            val updatedAvatars = current.toMap()
            avatarsByUserId[userId] = updatedAvatars
            val payload = PublicAgentAvatarCacheSnapshot(
                avatars = updatedAvatars.mapKeys { (id, _) -> id.toString() },
                cachedAt = System.currentTimeMillis()
            )
            ApiCacheManager.saveUserPayload(
                namespace = CACHE_NAMESPACE,
                userId = userId,
                cacheKey = CACHE_KEY,
                payload = gson.toJson(payload)
            )
        }
    }

    fun avatarFor(publicAgentId: Int?): String {
        if (publicAgentId == null || publicAgentId <= 0) {
            return ""
        }
        val userId = AuthState.userId().trim()
        if (userId.isBlank()) {
            return ""
        }
        return synchronized(lock) {
            readAvatarsLocked(userId)[publicAgentId].orEmpty()
        }
    }

    private fun readAvatarsLocked(userId: String): Map<Int, String> {
        avatarsByUserId[userId]?.let { return it }
        val cachedPayload = ApiCacheManager.getUserPayload(
            namespace = CACHE_NAMESPACE,
            userId = userId,
            cacheKey = CACHE_KEY
        )
        // A missing or unparsable payload gives an empty map. Entries with non-numeric or
        // non-positive ids or blank avatars are dropped, as in rememberAll.
        val avatars = runCatching {
            gson.fromJson(cachedPayload, PublicAgentAvatarCacheSnapshot::class.java)
        }.getOrNull()?.avatars.orEmpty()
            .mapNotNull { (idText, avatar) ->
                val id = idText.toIntOrNull() ?: return@mapNotNull null
                if (id <= 0) {
                    return@mapNotNull null
                }
                val normalizedAvatar = avatar.trim()
                if (normalizedAvatar.isBlank()) {
                    null
                } else {
                    id to normalizedAvatar
                }
            }
            .toMap()
        // Even an empty result is kept, so later calls for this user skip the payload read.
        avatarsByUserId[userId] = avatars
        return avatars
    }
}
