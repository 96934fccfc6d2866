package com.peldavo.claw.pages.teamartifacts.viewmodel

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.teamartifacts.model.TeamArtifact
import com.peldavo.claw.pages.teamartifacts.model.TeamArtifactType
import com.peldavo.claw.pages.teamartifacts.model.TeamArtifactsStorageSnapshot
import com.peldavo.claw.pages.teamartifacts.model.UnifiedArtifactFile
import com.peldavo.claw.pages.teamartifacts.model.UnifiedArtifactRoot
import com.peldavo.claw.pages.teamartifacts.model.UnifiedArtifactRootKind
import com.peldavo.claw.pages.teamartifacts.model.UnifiedArtifactSectionKind

private val EMPTY_STORAGE_SNAPSHOT = TeamArtifactsStorageSnapshot(
    latestVersion = 0L,
    totalCount = 0L,
    usedBytes = 0L,
    quotaBytes = 0L
)

/**
 * The ids are trimmed, so "abc" and " abc " share one key. The type value comes first, so equal
 * ids of different types never collide.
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

private fun buildFallbackRoots(
    conversationId: String,
    conversationType: ConversationType,
    conversationTitle: String
): List<UnifiedArtifactRoot> {
    // Each conversation type yields exactly one root.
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

private fun buildFallbackFiles(
    artifacts: List<TeamArtifact>,
    roots: List<UnifiedArtifactRoot>,
    conversationId: String,
    conversationType: ConversationType,
    conversationTitle: String
): List<UnifiedArtifactFile> {
    // Prefer the root that belongs to this conversation, else the first root. With no roots at
    // all, the result is empty even when artifacts exist.
    val targetRoot = roots.firstOrNull { root ->
        when (conversationType) {
            ConversationType.LOBSTER -> root.kind == UnifiedArtifactRootKind.PERSONAL
            ConversationType.GROUP -> {
                root.kind == UnifiedArtifactRootKind.GROUP &&
                    root.sourceId == conversationId
            }
        }
    } ?: roots.firstOrNull() ?: return emptyList()

    // Every artifact lands in the single target root. updatedAt repeats createdAt.
    return artifacts.map { artifact ->
        UnifiedArtifactFile(
            id = artifact.id,
            name = artifact.name,
            type = artifact.type,
            url = if (artifact.type == TeamArtifactType.LINK) {
                // A link with a blank linkUrl falls back to fileUrl.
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
                // A group fallback root takes the conversation id as its name when the title is
                // blank, so show the title here once one exists.
                conversationTitle
            } else {
                targetRoot.name
            },
            rootKind = targetRoot.kind,
            sectionKind = if (artifact.type == TeamArtifactType.MARKDOWN) {
                // Only MARKDOWN goes to WIKI. Every other type goes to RAW.
                UnifiedArtifactSectionKind.WIKI
            } else {
                UnifiedArtifactSectionKind.RAW
            },
            tags = listOf("\u672a\u5206\u7c7b"),
            sourceId = targetRoot.sourceId,
            0L
        )
    }
}
