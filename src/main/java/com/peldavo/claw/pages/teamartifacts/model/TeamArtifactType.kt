/*
 * Enumerates the six artifact kinds used by both TeamArtifact and UnifiedArtifactFile.
 */
package com.peldavo.claw.pages.teamartifacts.model

enum class TeamArtifactType { MARKDOWN, IMAGE, VIDEO, PPT, ARCHIVE, LINK }
