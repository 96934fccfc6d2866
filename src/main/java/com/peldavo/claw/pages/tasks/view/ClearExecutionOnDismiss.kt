/*
 * Builds a dismiss callback that resets the shared viewed-execution state to null.
 */
package com.peldavo.claw.pages.tasks.view

import androidx.compose.runtime.MutableState

import com.peldavo.claw.pages.tasks.model.TaskExecution

internal fun ClearExecutionOnDismiss(viewingExecutionState: MutableState<TaskExecution?>): () -> Unit =
    { viewingExecutionState.value = null }
