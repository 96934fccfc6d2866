package com.peldavo.claw.pages.tasks.view

import androidx.compose.runtime.MutableState

import com.peldavo.claw.pages.tasks.model.TaskExecution

/**
 * A function object, usable wherever a () -> Unit callback is expected.
 */
internal class SetViewingExecutionAction(
  private val exec: TaskExecution,
  private val viewingExecution: MutableState<TaskExecution?>
) : () -> Unit {
  // Opens the given execution in the detail viewer.
  override fun invoke() {
    viewingExecution.value = exec
  }
}
