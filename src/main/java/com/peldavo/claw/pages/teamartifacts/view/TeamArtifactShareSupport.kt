package com.peldavo.claw.pages.teamartifacts.view

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.storage.ApiCacheManager
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.api.ChatApi
import com.peldavo.claw.pages.chat.model.FileMeta
import com.peldavo.claw.pages.chat.model.ForwardTargetConversationsSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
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

/**
 * Sends the shared artifact to each target in turn: a payload that reads as a file (FileMeta JSON with a URL) goes as a
 * file message, like the chat's one-by-one forward, any other payload as its text. Success toasts and closes the page;
 * a failure toasts and keeps it open.
 */
internal fun sendToTargets(
    routeState: TeamArtifactShareRouteState,
    context: Context,
    sendFailedText: String,
    coroutineScope: CoroutineScope,
    sending: MutableState<Boolean>,
    forwardSuccessText: String,
    chatApi: ChatApi,
    targets: List<TeamArtifactShareTarget>,
) {
    if (targets.isEmpty()) return
    val fileMeta = runCatching { Gson().fromJson(routeState.payloadContent, FileMeta::class.java) }.getOrNull()
        ?.takeIf { it.fileUrl.isNotBlank() }
    coroutineScope.launch {
        sending.value = true
        val userId = AuthState.userId()
        val sent = runCatching {
            targets.forEach { target ->
                val conversation = target.conversation
                if (fileMeta != null) {
                    chatApi.sendFileMessage(conversation.id, userId, fileMeta, conversation.conversationType)
                } else {
                    chatApi.forwardMessage(conversation.id, userId, routeState.payloadContent, conversation.conversationType)
                }
            }
        }.isSuccess
        sending.value = false
        Toast.makeText(context, if (sent) forwardSuccessText else sendFailedText, Toast.LENGTH_SHORT).show()
        if (sent) TeamArtifactShareClosePage()
    }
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
