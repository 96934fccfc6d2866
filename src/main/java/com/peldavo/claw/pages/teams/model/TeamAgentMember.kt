/*
 * Describes one agent in a team: its work status, current task, time and token counters, plus a
 * realtime flag defaulting to false.
 */
package com.peldavo.claw.pages.teams.model

data class TeamAgentMember(
  val agentId: String,
  val name: String,
  val avatar: String,
  val role: String,
  val model: String,
  val conversationCount: Int,
  val status: TeamAgentWorkStatus,
  val lastActiveAt: String,
  val currentTask: String,
  val activeDurationSeconds: Int,
  val todayMinutes: Int,
  val totalMinutes: Int,
  val tokenUsage: Int,
  val isRealtime: Boolean = false,
  val workContents: List<String> = emptyList(),
)
