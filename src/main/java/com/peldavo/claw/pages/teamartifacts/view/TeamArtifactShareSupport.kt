package com.peldavo.claw.pages.teamartifacts.view

import com.google.gson.Gson
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.storage.ApiCacheManager
import com.peldavo.claw.pages.chat.model.ForwardTargetConversationsSnapshot
import kotlinx.coroutines.withTimeoutOrNull

/** One share-target source within its time budget: a failure or a timeout gives an empty list. */
internal suspend fun <T> loadShareTargetList(timeoutMs: Long, load: suspend () -> List<T>): List<T> =
    withTimeoutOrNull(timeoutMs) { runCatching { load() }.getOrNull() }.orEmpty()

/** The set with value added when absent, removed when present. */
internal fun toggleString(values: Set<String>, value: String): Set<String> =
    if (value in values) values - value else values + value

/** Leaves the share page; the pending share state goes with it. */
internal fun closePage() {
    TeamArtifactShareRouteStore.clear()
    RouterManager.back()
}

/** The share targets cached for this user (the forward-targets cache the chat also keeps); null when none or unreadable. */
internal fun restoreTeamArtifactShareTargetsCache(gson: Gson, userId: String): ForwardTargetConversationsSnapshot? {
    if (userId.isBlank()) return null
    val content = ApiCacheManager.getForwardTargetsCache(userId)
    if (content.isBlank()) return null
    return runCatching {
        gson.fromJson(content, TeamArtifactShareTargetsCacheSnapshot::class.java).toForwardTargetConversationsSnapshot()
    }.getOrNull()
}

internal fun persistTeamArtifactShareTargetsCache(gson: Gson, userId: String, snapshot: ForwardTargetConversationsSnapshot) {
    if (userId.isBlank()) return
    val json = runCatching {
        gson.toJson(
            TeamArtifactShareTargetsCacheSnapshot(
                recentConversations = snapshot.recentConversations,
                createChatCandidates = snapshot.createChatCandidates,
                createGroupCandidates = snapshot.createGroupCandidates,
                cachedAt = System.currentTimeMillis(),
            ),
        )
    }.getOrNull() ?: return
    ApiCacheManager.saveForwardTargetsCache(userId, json)
}
