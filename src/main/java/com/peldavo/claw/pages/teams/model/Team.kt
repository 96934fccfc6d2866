/*
 * Holds one team with its members and timestamps; the last four fields are empty strings unless
 * supplied.
 */
package com.peldavo.claw.pages.teams.model

data class Team(
  val id: String,
  val name: String,
  val members: List<TeamMember>,
  val createdAt: String,
  val updatedAt: String,
  val linkedGroupId: String = "",
  val description: String = "",
  val status: String = "",
  val publicTermId: String = "",
)
