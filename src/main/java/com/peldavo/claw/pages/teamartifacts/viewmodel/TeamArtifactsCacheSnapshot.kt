/*
 * Holds one conversation's artifacts, roots, files and storage figures plus a save time, stored as
 * JSON so a cached view can be shown before a refresh.
 */
package com.peldavo.claw.pages.teamartifacts.viewmodel

import com.peldavo.claw.pages.teamartifacts.model.TeamArtifact
import com.peldavo.claw.pages.teamartifacts.model.TeamArtifactsStorageSnapshot
import com.peldavo.claw.pages.teamartifacts.model.UnifiedArtifactFile
import com.peldavo.claw.pages.teamartifacts.model.UnifiedArtifactRoot

internal data class TeamArtifactsCacheSnapshot(
    val artifacts: List<TeamArtifact> = emptyList(),
    val roots: List<UnifiedArtifactRoot> = emptyList(),
    val files: List<UnifiedArtifactFile> = emptyList(),
    val storageSnapshot: TeamArtifactsStorageSnapshot = EMPTY_STORAGE_SNAPSHOT,
    val cachedAt: Long = 0L,
) {
    /**
     * Only files or artifacts decide this; roots and storage figures alone do not count as content
     * to show.
     */
    fun hasRenderableContent(): Boolean = files.isNotEmpty() || artifacts.isNotEmpty()
}
