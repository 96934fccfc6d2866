/*
 * Lifecycle states of a scheduled task: active, paused or completed.
 */
package com.peldavo.claw.pages.tasks.model

enum class TaskStatus { ACTIVE, PAUSED, COMPLETED }
