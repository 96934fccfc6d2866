/*
 * Pairs used and total megabyte counts for the temporary and knowledge storage areas.
 */
package com.peldavo.claw.pages.teamartifacts.model

data class TeamArtifactsStorageSnapshot(
    val temporaryUsedMb: Long,
    val temporaryTotalMb: Long,
    val knowledgeUsedMb: Long,
    val knowledgeTotalMb: Long,
)
