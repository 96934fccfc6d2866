package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.pages.chat.api.ChatApi
import com.peldavo.claw.pages.chat.model.FileMeta
import com.peldavo.claw.pages.conversationlist.model.Conversation
import com.peldavo.claw.pages.teamartifacts.api.TeamArtifactsApi
import com.peldavo.claw.pages.teamartifacts.model.TeamArtifact
import com.peldavo.claw.pages.teamartifacts.model.UnifiedArtifactFile

class ChatViewModel(
    private val api: ChatApi,
    private val teamArtifactsApi: TeamArtifactsApi,
    private val artifactFileLookupCacheTtlMs: Long
) : BaseViewModel() {
    private enum class PeerTeamAgentState {
        UNKNOWN,
        TEAM_AGENT,
        NOT_TEAM_AGENT
    }

    private var artifactFileLookupCache: ArtifactFileLookupCache? = null

    private var unifiedArtifactFileLookupCache: UnifiedArtifactFileLookupCache? = null

    internal var rawConversationId: String = ""

    private companion object

    /** Cached forward target lists and the time they were captured. */
    private data class ForwardTargetsCacheSnapshot(
        val recentConversations: List<Conversation> = emptyList(),
        val createChatCandidates: List<Conversation> = emptyList(),
        val createGroupCandidates: List<Conversation> = emptyList(),
        val cachedAt: Long = 0L
    )

    private data class GroupAvatarMergeHint(
        val uploadedUrl: String,
        val previousUrl: String
    )

    /**
     * Resolves file metadata for a pending file size hydration by looking it up first in the
     * conversation's team artifacts and then in its unified artifact space.
     */
    private inner class MissingFileArtifactResolver(
        private val context: FileSizeHydrationConversation
    ) {
        private var loaded = false
        private var artifacts: List<TeamArtifact> = emptyList()
        private var unifiedLoaded = false
        private var unifiedFiles: List<UnifiedArtifactFile> = emptyList()

        suspend fun resolve(target: PendingFileSizeHydration): FileMeta? {
            val items = loadArtifacts()
            val matched = findMatchingArtifact(items, target)
            if (matched != null) {
                // Blank artifact fields fall back to the pending target's values. Negative sizes
                // are clamped to 0. The download path is the first non-blank of fileUrl, linkUrl
                // or target.fileUrl, otherwise "".
                return FileMeta(
                    name = matched.name.trim().ifBlank { target.fileName },
                    sizeBytes = matched.fileSizeBytes.coerceAtLeast(0L),
                    downloadPath = listOf(matched.fileUrl, matched.linkUrl, target.fileUrl)
                        .firstOrNull { !it.isNullOrBlank() }
                        ?.trim()
                        ?: "",
                    mimeType = matched.mimeType.trim().ifBlank { target.mimeType }
                )
            }
            // Unified artifacts are loaded only when no team artifact matched.
            val unifiedItems = loadUnifiedArtifactFiles()
            // Null when neither source has a matching file.
            val unifiedMatched = findMatchingUnifiedArtifactFile(unifiedItems, target) ?: return null
            return FileMeta(
                name = unifiedMatched.name.trim().ifBlank { target.fileName },
                sizeBytes = unifiedMatched.fileSizeBytes.coerceAtLeast(0L),
                downloadPath = unifiedMatched.fileUrl.trim().ifBlank { target.fileUrl },
                mimeType = unifiedMatched.mimeType.trim().ifBlank { target.mimeType }
            )
        }

        private suspend fun loadArtifacts(): List<TeamArtifact> {
            if (loaded) return artifacts
            // Set before fetching, so a failed or blank-id load is not retried by this resolver;
            // later calls return the empty list.
            loaded = true
            val now = System.currentTimeMillis()
            artifactFileLookupCache?.let { cache ->
                if (cache.context == context && now - cache.createdAt <= artifactFileLookupCacheTtlMs) {
                    artifacts = cache.artifacts
                    return artifacts
                }
            }
            // A blank id skips the network call and leaves the shared cache unchanged.
            if (context.conversationId.isBlank()) return emptyList()
            // Only the first page of 200 artifacts is fetched, so files beyond it are never
            // matched here. Failures become an empty list, which is still cached below.
            artifacts = runCatching {
                teamArtifactsApi.listArtifacts(
                    context.conversationId,
                    context.conversationType,
                    context.rawConversationId,
                    1,
                    200
                ).items
            }.getOrDefault(emptyList())
            // The timestamp is taken after the fetch, so the TTL runs from when the data arrived.
            artifactFileLookupCache = ArtifactFileLookupCache(
                context = context,
                createdAt = System.currentTimeMillis(),
                artifacts = artifacts
            )
            return artifacts
        }

        private suspend fun loadUnifiedArtifactFiles(): List<UnifiedArtifactFile> {
            if (unifiedLoaded) return unifiedFiles
            unifiedLoaded = true
            val now = System.currentTimeMillis()
            unifiedArtifactFileLookupCache?.let { cache ->
                if (cache.context == context && now - cache.createdAt <= artifactFileLookupCacheTtlMs) {
                    unifiedFiles = cache.files
                    return unifiedFiles
                }
            }
            if (context.conversationId.isBlank()) return emptyList()
            unifiedFiles = runCatching {
                teamArtifactsApi.getUnifiedArtifactSpace(
                    context.conversationId,
                    context.conversationType,
                    context.rawConversationId,
                    context.conversationTitle
                ).files
            }.getOrDefault(emptyList())
            unifiedArtifactFileLookupCache = UnifiedArtifactFileLookupCache(
                context = context,
                createdAt = System.currentTimeMillis(),
                files = unifiedFiles
            )
            return unifiedFiles
        }
    }
}
