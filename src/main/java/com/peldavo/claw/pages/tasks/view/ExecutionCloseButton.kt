/*
 * Renders a text button that closes the execution view by setting the shared viewed-execution
 * state to null.
 */
package com.peldavo.claw.pages.tasks.view

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.peldavo.claw.R
import com.peldavo.claw.pages.tasks.model.TaskExecution

@Composable
internal fun ExecutionCloseButton(viewingExecutionState: MutableState<TaskExecution?>) {
    // Closing the history view clears the currently viewed execution
    val onClose: () -> Unit = remember { { viewingExecutionState.value = null } }
    TextButton(
        onClick = onClose,
        content = `ComposableSingletons$TaskDetailScreenKt`.lambda_3,
    )
}
