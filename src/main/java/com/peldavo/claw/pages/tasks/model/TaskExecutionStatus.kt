/*
 * Possible outcomes of a single task run, including one still running.
 */
package com.peldavo.claw.pages.tasks.model

enum class TaskExecutionStatus { SUCCESS, FAILED, RUNNING }
