/*
 * Adapts a one-argument download callback into a no-argument click handler by binding one artifact
 * at construction.
 */
package com.peldavo.claw.pages.teamartifacts.view

import com.peldavo.claw.pages.teamartifacts.model.TeamArtifact

/** 点击下载时把当前产物交给下载回调。 */
internal class TeamArtifactDownloadAction(
    private val onDownload: (TeamArtifact) -> Unit,
    private val artifact: TeamArtifact,
) : () -> Unit {
    override fun invoke() {
        onDownload(artifact)
    }
}
