/*
 * Public result that pairs unified artifact roots with their files, unlike the internal request
 * types in this package.
 */
package com.peldavo.claw.pages.teamartifacts.api

import com.peldavo.claw.pages.teamartifacts.model.UnifiedArtifactFile
import com.peldavo.claw.pages.teamartifacts.model.UnifiedArtifactRoot

data class UnifiedArtifactSpaceResult(
    val roots: List<UnifiedArtifactRoot>,
    val files: List<UnifiedArtifactFile>,
)
