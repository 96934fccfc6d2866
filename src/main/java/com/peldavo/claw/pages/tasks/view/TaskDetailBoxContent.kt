/*
 * Lays out the task detail page inside a box, reading the task from taskState. A null task gives a
 * centred not-found message. Otherwise it shows a scrolling column of cards for the task info and
 * prompt, plus a history card when runs exist, and then a row of two equal-width buttons. Tapping
 * a history row writes that run into the shared viewing-execution state. The primary button
 * toggles the task's status through the view model and reloads the task into taskState by taskId.
 * The secondary button deletes the task and navigates back.
 */
package com.peldavo.claw.pages.tasks.view

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.theme.ClawDesignTokens
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.pages.tasks.model.LobsterTask
import com.peldavo.claw.pages.tasks.model.TaskExecution
import com.peldavo.claw.pages.tasks.model.TaskStatus
import com.peldavo.claw.pages.tasks.viewmodel.TasksViewModel

@Suppress("FunctionName")
@Composable
internal fun BoxScope.TaskDetailBoxContent(
    taskState: MutableState<LobsterTask?>,
    viewingExecutionState: MutableState<TaskExecution?>,
    viewModel: TasksViewModel,
    taskId: String,
) {
    // taskState is a MutableState, so writing to it, as the reload after a toggle does, recomposes
    // this content with the new task.
    val task = taskState.value
    // The early return means a missing task shows no cards and no action buttons.
    if (task == null) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = pageHorizontalPadding),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text(
                stringResource(R.string.pages_task_detail_not_found),
                color = ClawDesignTokens.textSecondary,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        return
    }

    // Padding comes after verticalScroll, so the 16dp inset belongs to the scrolled content and
    // moves with it rather than staying fixed at the viewport edge.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = ClawDesignTokens.surface,
        ) {
            TaskDetailInfoContent(task)
        }
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = ClawDesignTokens.surface,
        ) {
            TaskDetailPromptContent(task)
        }
        // The execution history card is only shown once the task has run at least once
        if (task.executionLog.isNotEmpty()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = ClawDesignTokens.surface,
            ) {
                TaskDetailSectionThree(task, viewingExecutionState)
            }
        }
        // Both buttons use weight(1f), so they split the row's width evenly after the 10dp gap.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Button(
                onClick = { handlePrimaryAction(viewModel, task, taskId, taskState) },
                modifier = Modifier.weight(1f),
            ) {
                Text(primaryButtonLabel(task))
            }
            OutlinedButton(
                onClick = { handleSecondaryAction(viewModel, task) },
                modifier = Modifier.weight(1f),
                content = `ComposableSingletons$TaskDetailScreenKt`.lambda_2,
            )
        }
    }
}

/** The run history; a tap on a run opens it in the execution dialog. */
@Composable
private fun TaskDetailSectionThree(task: LobsterTask, viewingExecutionState: MutableState<TaskExecution?>) {
    Column(modifier = Modifier.padding(14.dp)) {
        Text(
            text = stringResource(R.string.pages_task_detail_history_title),
            color = ClawDesignTokens.textPrimary,
            fontWeight = FontWeight.W600,
            style = MaterialTheme.typography.titleSmall,
        )
        // There is one row per run, in the order executionLog holds them. SpaceBetween puts the
        // time at the left edge and the status at the right edge.
        task.executionLog.forEach { execution ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = SetViewingExecutionAction(execution, viewingExecutionState))
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(formatIso(execution.executedAt), color = ClawDesignTokens.textSecondary, style = MaterialTheme.typography.bodySmall)
                Text(formatExecutionStatus(execution.status), color = ClawDesignTokens.textPrimary, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** Pause for a running task, resume otherwise (a completed task resumes too). */
private fun primaryButtonLabel(task: LobsterTask): String =
    if (task.status == TaskStatus.ACTIVE) {
        // Only ACTIVE maps to the pause label, and every other status falls through to resume.
        L10n.text(R.string.pages_task_detail_action_pause)
    } else {
        L10n.text(R.string.pages_task_detail_action_resume)
    }

/** Toggles the task, then reloads it so the page shows the new status. */
private fun handlePrimaryAction(
    viewModel: TasksViewModel,
    task: LobsterTask,
    taskId: String,
    taskState: MutableState<LobsterTask?>,
) {
    // The callback writes whatever getTask delivers into taskState, which recomposes the page with
    // that task.
    viewModel.toggleTaskStatus(task.id)
    viewModel.getTask(taskId) { taskState.value = it }
}

/** Deletes the task and leaves its page. */
private fun handleSecondaryAction(viewModel: TasksViewModel, task: LobsterTask) {
    // Deletion is requested and navigation back follows immediately, so this page is left without
    // the task being reloaded.
    viewModel.deleteTask(task.id)
    RouterManager.back()
}
