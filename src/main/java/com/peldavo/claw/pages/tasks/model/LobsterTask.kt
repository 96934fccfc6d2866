/*
 * Describes a scheduled task with its prompt, schedule, run times, status and execution history.
 */
package com.peldavo.claw.pages.tasks.model

data class LobsterTask(
    val id: String,
    val title: String,
    val description: String,
    val prompt: String,
    val schedule: String,
    val lastRunAt: String = "",
    val nextRunAt: String = "",
    val status: TaskStatus,
    val executionLog: List<TaskExecution> = emptyList(),
    val createdAt: String = "",
)
