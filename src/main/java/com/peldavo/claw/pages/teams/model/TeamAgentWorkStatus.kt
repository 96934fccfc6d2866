/*
 * Lists the three work states a team agent can report.
 */
package com.peldavo.claw.pages.teams.model

enum class TeamAgentWorkStatus {
  WORKING,
  WAITING,
  IDLE,
}
