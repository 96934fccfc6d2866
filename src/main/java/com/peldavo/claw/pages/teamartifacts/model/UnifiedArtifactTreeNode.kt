/*
 * Represents a node of an artifact tree that nests child nodes and lists files, both empty by
 * default.
 */
package com.peldavo.claw.pages.teamartifacts.model

data class UnifiedArtifactTreeNode(
    val name: String,
    val path: String,
    val children: List<UnifiedArtifactTreeNode> = emptyList(),
    val files: List<UnifiedArtifactFile> = emptyList(),
)
