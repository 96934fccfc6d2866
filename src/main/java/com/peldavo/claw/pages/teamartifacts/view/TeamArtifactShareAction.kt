/*
 * Adapts a one-argument share callback into a no-argument click handler by binding one artifact at
 * construction.
 */
package com.peldavo.claw.pages.teamartifacts.view

import com.peldavo.claw.pages.teamartifacts.model.TeamArtifact

/** 点击分享时把当前产物交给分享回调。 */
internal class TeamArtifactShareAction(
    private val onShare: (TeamArtifact) -> Unit,
    private val artifact: TeamArtifact,
) : () -> Unit {
    override fun invoke() {
        onShare(artifact)
    }
}
