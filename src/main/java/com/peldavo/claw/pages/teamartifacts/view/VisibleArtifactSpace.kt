/*
 * Holds a list of artifact roots and a list of artifact files together as one immutable value with
 * data-class equality.
 */
package com.peldavo.claw.pages.teamartifacts.view

import com.peldavo.claw.pages.teamartifacts.model.UnifiedArtifactFile
import com.peldavo.claw.pages.teamartifacts.model.UnifiedArtifactRoot

data class VisibleArtifactSpace(
    val roots: List<UnifiedArtifactRoot>,
    val files: List<UnifiedArtifactFile>
)
