/*
 * Caches group member lists per signed-in user and per normalized group key, in a concurrent
 * in-memory map backed by per-user payloads stored through ApiCacheManager. put stores one shared
 * Snapshot under every distinct key derived from the given group ids, writing to both memory and
 * disk. getSnapshot walks the ids in order and returns the first non-empty snapshot, checking
 * memory before disk. The user scope comes from AuthState at each call, so entries written for one
 * user are not found under another.
 */
package com.peldavo.claw.pages.conversationlist.model

import com.peldavo.claw.common.storage.ApiCacheManager
import com.peldavo.claw.features.auth.AuthState
import com.google.gson.Gson
import java.util.concurrent.ConcurrentHashMap

object GroupMemberSnapshotCache {
    private const val SNAPSHOT_NAMESPACE = "group_member_snapshot"

    private val gson = Gson()
    private val snapshots = ConcurrentHashMap<String, Snapshot>()

    data class Snapshot(
        val members: List<GroupMember> = emptyList(),
        val cachedAt: Long = 0L,
        val hydratedWithFriends: Boolean = false
    )

    fun put(
        groupIds: Collection<String>,
        members: List<GroupMember>,
        hydratedWithFriends: Boolean = false
    ) {
        // Empty lists are dropped, so a put never replaces a stored snapshot with an empty one.
        if (members.isEmpty()) {
            return
        }
        val snapshot = Snapshot(
            members = members,
            cachedAt = System.currentTimeMillis(),
            hydratedWithFriends = hydratedWithFriends
        )
        groupIds
            .map(::normalizeKey)
            .filter { it.isNotBlank() }
            .distinct()
            .forEach { key ->
                snapshots[memoryKey(AuthState.userId(), key)] = snapshot
                ApiCacheManager.saveUserPayload(SNAPSHOT_NAMESPACE, AuthState.userId(), key, gson.toJson(snapshot))
            }
    }

    fun get(groupIds: Collection<String>): List<GroupMember> {
        return getSnapshot(groupIds)?.members.orEmpty()
    }

    fun getSnapshot(groupIds: Collection<String>): Snapshot? {
        // Lookup stops at the first key with a non-empty snapshot, so the order of groupIds
        // decides which snapshot wins when several match.
        groupIds
            .map(::normalizeKey)
            .filter { it.isNotBlank() }
            .distinct()
            .forEach { key ->
                snapshots[memoryKey(AuthState.userId(), key)]
                    ?.takeIf { it.members.isNotEmpty() }
                    ?.let { return it }
                readDiskSnapshot(key)
                    ?.takeIf { it.members.isNotEmpty() }
                    ?.let {
                        // A disk hit is copied into memory so later lookups for this key skip JSON
                        // parsing.
                        snapshots[memoryKey(AuthState.userId(), key)] = it
                        return it
                    }
            }
        return null
    }

    private fun readDiskSnapshot(key: String): Snapshot? {
        val userId = AuthState.userId()
        if (userId.isBlank()) {
            return null
        }
        val raw = ApiCacheManager.getUserPayload(SNAPSHOT_NAMESPACE, userId, key)
        if (raw.isBlank()) {
            return null
        }
        // Malformed JSON gives null instead of throwing, so getSnapshot moves on to the next id.
        return runCatching { gson.fromJson(raw, Snapshot::class.java) }.getOrNull()
    }

    private fun memoryKey(userId: String, groupKey: String): String {
        val normalizedUserId = userId.trim().lowercase()
        return if (normalizedUserId.isNotBlank()) {
            "$normalizedUserId|$groupKey"
        } else {
            // With no signed-in user, the bare group key is used, so such entries share one
            // unscoped namespace.
            groupKey
        }
    }

    private fun normalizeKey(value: String): String {
        val raw = value.trim()
        if (raw.isBlank()) {
            return ""
        }
        // Prefixes are checked case-sensitively, so " GROUP_Team1 " and "GROUPTeam1" both become
        // "team1", while "group_Team1" becomes "group_team1".
        val normalized = when {
            raw.startsWith("GROUP_") -> raw.substring("GROUP_".length)
            raw.startsWith("GROUP") -> raw.substring("GROUP".length).trimStart('_')
            else -> raw
        }
        return normalized.trim().lowercase()
    }
}
