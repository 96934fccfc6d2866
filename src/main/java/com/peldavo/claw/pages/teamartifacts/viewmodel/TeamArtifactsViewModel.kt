/*
 * Loads a conversation's artifact list and unified artifact space into Compose state, and keeps a
 * per-user JSON cache of the result. bindConversation first restores any cached snapshot for the
 * conversation key so it shows at once, then starts a load. When the load succeeds, it fills state
 * and rewrites the cache. An increasing token shared by bind, success and error paths drops
 * results from loads that a later bind has replaced. When artifacts exist, locally built fallback
 * roots and files are used ahead of the unified space from the server.
 */
package com.peldavo.claw.pages.teamartifacts.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.storage.ApiCacheManager
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.teamartifacts.api.TeamArtifactsApi
import com.peldavo.claw.pages.teamartifacts.api.UnifiedArtifactSpaceResult
import com.peldavo.claw.pages.teamartifacts.model.TeamArtifact
import com.peldavo.claw.pages.teamartifacts.model.TeamArtifactsStorageSnapshot
import com.peldavo.claw.pages.teamartifacts.model.UnifiedArtifactFile
import com.peldavo.claw.pages.teamartifacts.model.UnifiedArtifactRoot
import com.google.gson.Gson
import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.pages.teamartifacts.model.TeamArtifactType
import com.peldavo.claw.pages.teamartifacts.model.UnifiedArtifactRootKind
import com.peldavo.claw.pages.teamartifacts.model.UnifiedArtifactSectionKind

class TeamArtifactsViewModel(
    private val api: TeamArtifactsApi = TeamArtifactsApi(),
) : BaseViewModel() {
    var artifacts by mutableStateOf<List<TeamArtifact>>(emptyList())
        private set

    /**
     * Starts at all zeros, the same values as EMPTY_STORAGE_SNAPSHOT.
     */
    var storageSnapshot by mutableStateOf(TeamArtifactsStorageSnapshot(0L, 0L, 0L, 0L))
        private set

    var unifiedRoots by mutableStateOf<List<UnifiedArtifactRoot>>(emptyList())
        private set

    var unifiedFiles by mutableStateOf<List<UnifiedArtifactFile>>(emptyList())
        private set

    /**
     * Becomes true when cached content was restored or a load finished. Together with
     * unifiedFiles, it lets a repeated bind of the same conversation skip reloading.
     */
    var hasCompletedInitialLoad by mutableStateOf(false)
        private set

    private val gson = Gson()
    /**
     * These three fields hold the last bound identity in trimmed form. They are compared in
     * bindConversation to spot a repeated bind.
     */
    private var boundConversationId: String = ""
    private var boundConversationType: ConversationType = ConversationType.LOBSTER
    private var boundRawConversationId: String = ""
    /**
     * Goes up by one on every bind that is not skipped. Only the callback whose captured token
     * still matches may write state.
     */
    private var loadToken: Long = 0L

    fun bindConversation(
        conversationId: String,
        conversationType: ConversationType,
        conversationTitle: String = "",
        rawConversationId: String = "",
    ) {
        val normalizedConversationId = conversationId.trim()
        val normalizedConversationTitle = conversationTitle.trim()
        val normalizedRawConversationId = rawConversationId.trim()
        // A repeat bind returns early only if the trimmed ids and the type match and files are
        // showing or a load has finished. A repeat bind during a first load with no cache
        // therefore starts a new load.
        if (
            normalizedConversationId == boundConversationId &&
            conversationType == boundConversationType &&
            normalizedRawConversationId == boundRawConversationId &&
            (unifiedFiles.isNotEmpty() || hasCompletedInitialLoad)
        ) {
            return
        }
        val cacheKey = buildTeamArtifactsCacheKey(
            conversationId = normalizedConversationId,
            conversationType = conversationType,
            rawConversationId = normalizedRawConversationId,
        )
        // Besides returning the snapshot, restoreCache already writes its lists into state, so
        // cached data is visible before the network call.
        val cachedSnapshot = restoreCache(cacheKey)
        val hasCachedContent = cachedSnapshot?.hasRenderableContent() == true
        // With no usable cache, the previous conversation's data is cleared so it is not shown
        // under the new binding.
        if (!hasCachedContent) {
            artifacts = emptyList()
            unifiedRoots = emptyList()
            unifiedFiles = emptyList()
            storageSnapshot = EMPTY_STORAGE_SNAPSHOT
        }
        boundConversationId = normalizedConversationId
        boundConversationType = conversationType
        boundRawConversationId = normalizedRawConversationId
        hasCompletedInitialLoad = hasCachedContent
        val requestToken = loadToken + 1L
        loadToken = requestToken
        // The loading indicator is shown only when nothing cached is on screen. Otherwise cached
        // data stays visible while it refreshes.
        launch(
            showLoading = !hasCachedContent,
            block = {
                val artifactList = api.listArtifacts(
                    conversationId = normalizedConversationId,
                    conversationType = conversationType,
                    rawConversationId = normalizedRawConversationId,
                )
                val unifiedSpace = runCatching {
                    api.getUnifiedArtifactSpace(
                        conversationId = normalizedConversationId,
                        conversationType = conversationType,
                        rawConversationId = normalizedRawConversationId,
                        conversationTitle = normalizedConversationTitle,
                    )
                }.getOrDefault(UnifiedArtifactSpaceResult(emptyList(), emptyList()))
                artifactList to unifiedSpace
            },
            onSuccess = { (artifactList, unifiedSpace) ->
                // Ignore results of a load that a newer bind has superseded.
                if (requestToken != loadToken) return@launch
                artifacts = artifactList.items
                var effectiveRoots = buildFallbackRoots(
                    conversationId = normalizedConversationId,
                    conversationType = conversationType,
                    conversationTitle = normalizedConversationTitle,
                )
                var effectiveFiles = buildFallbackFiles(
                    artifacts = artifacts,
                    roots = effectiveRoots,
                    conversationId = normalizedConversationId,
                    conversationType = conversationType,
                    conversationTitle = normalizedConversationTitle,
                )
                if (effectiveFiles.isEmpty() && unifiedSpace.roots.isNotEmpty()) {
                    effectiveRoots = unifiedSpace.roots
                }
                if (effectiveFiles.isEmpty()) {
                    effectiveFiles = unifiedSpace.files
                }
                val snapshot = TeamArtifactsCacheSnapshot(
                    artifacts = artifacts,
                    roots = effectiveRoots,
                    files = effectiveFiles,
                    storageSnapshot = EMPTY_STORAGE_SNAPSHOT,
                    cachedAt = System.currentTimeMillis(),
                )
                unifiedRoots = effectiveRoots
                unifiedFiles = effectiveFiles
                storageSnapshot = snapshot.storageSnapshot
                hasCompletedInitialLoad = true
                saveCache(cacheKey, snapshot)
            },
            onError = {
                if (requestToken != loadToken) return@launch
                if (!hasCachedContent) {
                    artifacts = emptyList()
                    unifiedRoots = emptyList()
                    unifiedFiles = emptyList()
                    storageSnapshot = EMPTY_STORAGE_SNAPSHOT
                    hasCompletedInitialLoad = true
                }
            },
        )
    }

    /**
     * Cache entries are scoped by the trimmed user id. Without a user id or key nothing is read.
     */
    private fun restoreCache(cacheKey: String): TeamArtifactsCacheSnapshot? {
        val userId = AuthState.userId().trim()
        if (userId.isBlank() || cacheKey.isBlank()) return null
        val raw = ApiCacheManager.getTeamArtifactsCache(userId, cacheKey)
        if (raw.isBlank()) return null
        val snapshot = runCatching {
            gson.fromJson(raw, TeamArtifactsCacheSnapshot::class.java)
        }.getOrNull()
        // An entry that cannot be parsed is overwritten with an empty string, so the next read
        // stops at the blank check.
        if (snapshot == null) {
            ApiCacheManager.saveTeamArtifactsCache(userId, cacheKey, "")
            return null
        }
        artifacts = snapshot.artifacts
        unifiedRoots = snapshot.roots
        unifiedFiles = snapshot.files
        storageSnapshot = snapshot.storageSnapshot
        return snapshot
    }

    /**
     * Write failures are swallowed. A lost cache write only means no instant content on the next
     * bind.
     */
    private fun saveCache(cacheKey: String, snapshot: TeamArtifactsCacheSnapshot) {
        val userId = AuthState.userId().trim()
        if (userId.isBlank() || cacheKey.isBlank()) return
        runCatching {
            ApiCacheManager.saveTeamArtifactsCache(userId, cacheKey, gson.toJson(snapshot))
        }
    }
}

internal val EMPTY_STORAGE_SNAPSHOT = TeamArtifactsStorageSnapshot(
    temporaryUsedMb = 0L,
    temporaryTotalMb = 0L,
    knowledgeUsedMb = 0L,
    knowledgeTotalMb = 0L
)

/**
 * Joins the type value, trimmed id and trimmed raw id with "|". For example, ids "g1" and "r1"
 * give "<type value>|g1|r1". An empty raw id still leaves a trailing "|".
 */
private fun buildTeamArtifactsCacheKey(
    conversationId: String,
    conversationType: ConversationType,
    rawConversationId: String
): String {
    return listOf(
        conversationType.value,
        conversationId.trim(),
        rawConversationId.trim()
    ).joinToString("|")
}

/**
 * Each branch returns exactly one root: a fixed personal root for LOBSTER, or a root keyed by the
 * conversation id for GROUP.
 */
private fun buildFallbackRoots(
    conversationId: String,
    conversationType: ConversationType,
    conversationTitle: String
): List<UnifiedArtifactRoot> {
    return when (conversationType) {
        ConversationType.LOBSTER -> {
            listOf(
                UnifiedArtifactRoot(
                    id = "personal:default",
                    name = L10n.text(R.string.pages_team_artifacts_personal_folder),
                    kind = UnifiedArtifactRootKind.PERSONAL,
                    sourceId = "default"
                )
            )
        }

        ConversationType.GROUP -> {
            listOf(
                UnifiedArtifactRoot(
                    id = "group:$conversationId",
                    name = conversationTitle.ifBlank { conversationId },
                    kind = UnifiedArtifactRootKind.GROUP,
                    sourceId = conversationId
                )
            )
        }
    }
}

/**
 * Puts every artifact into one root, so the result has as many files as there are artifacts. The
 * result is empty only when roots is empty.
 */
private fun buildFallbackFiles(
    artifacts: List<TeamArtifact>,
    roots: List<UnifiedArtifactRoot>,
    conversationId: String,
    conversationType: ConversationType,
    conversationTitle: String
): List<UnifiedArtifactFile> {
    // The preferred root matches the conversation type, and for GROUP also the conversation id. If
    // none matches, the first root is used.
    val targetRoot = roots.firstOrNull { root ->
        when (conversationType) {
            ConversationType.LOBSTER -> root.kind == UnifiedArtifactRootKind.PERSONAL
            ConversationType.GROUP -> {
                root.kind == UnifiedArtifactRootKind.GROUP &&
                    root.sourceId == conversationId
            }
        }
    } ?: roots.firstOrNull() ?: return emptyList()

    return artifacts.map { artifact ->
        UnifiedArtifactFile(
            id = artifact.id,
            name = artifact.name,
            type = artifact.type,
            fileUrl = if (artifact.type == TeamArtifactType.LINK) {
                // A link uses its linkUrl, or the fileUrl when the link URL is blank.
                artifact.linkUrl.ifBlank { artifact.fileUrl }
            } else {
                artifact.fileUrl
            },
            fileSizeBytes = artifact.fileSizeBytes,
            mimeType = artifact.mimeType,
            createdAt = artifact.createdAt,
            updatedAt = artifact.createdAt,
            rootId = targetRoot.id,
            rootName = if (targetRoot.name == conversationId && conversationTitle.isNotBlank()) {
                conversationTitle
            } else {
                targetRoot.name
            },
            rootKind = targetRoot.kind,
            section = if (artifact.type == TeamArtifactType.MARKDOWN) {
                UnifiedArtifactSectionKind.WIKI
            } else {
                UnifiedArtifactSectionKind.RAW
            },
            categories = listOf("\u672a\u5206\u7c7b"),
            groupId = targetRoot.sourceId,
            knowledgeId = 0L
        )
    }
}
