/*
 * Describes one artifact root by id, name and kind, with an optional source id.
 */
package com.peldavo.claw.pages.teamartifacts.model

data class UnifiedArtifactRoot(
    val id: String,
    val name: String,
    val kind: UnifiedArtifactRootKind,
    val sourceId: String = "",
)
