/*
 * A list of team artifacts paired with a total count.
 */
package com.peldavo.claw.pages.teamartifacts.api

import com.peldavo.claw.pages.teamartifacts.model.TeamArtifact

data class TeamArtifactListResult(
    val items: List<TeamArtifact>,
    val total: Int,
)
