/*
 * Team and group ids and names returned together; groupStatus defaults to "completed" and
 * imGroupId to empty.
 */
package com.peldavo.claw.pages.discover.api

data class ClaimAgentTeamResult(
    val teamId: String,
    val teamName: String,
    val groupId: String,
    val groupName: String,
    val groupStatus: String = "completed",
    val imGroupId: String = "",
)
