/*
 * Records one run of a task, linked back through taskId, with its outcome.
 */
package com.peldavo.claw.pages.tasks.model

data class TaskExecution(
    val id: String,
    val taskId: String,
    val status: TaskExecutionStatus,
    val result: String = "",
    val content: String = "",
    val executedAt: String = "",
)
