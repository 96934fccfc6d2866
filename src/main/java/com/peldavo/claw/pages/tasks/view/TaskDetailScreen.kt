/*
 * Shows one task's detail page and, on top of it, a modal dialog for a single run of that task.
 * TaskDetailScreen keeps two remembered states: the task, filled in by a view model callback, and
 * the run being viewed, whose non-null value opens the dialog. Both are handed to
 * TaskDetailBoxContent as MutableState holders rather than plain values. Helper functions turn
 * status enums into localized labels and ISO instants into local "yyyy-MM-dd HH:mm" text.
 * DetailRow lays out the label/value pairs used in the dialog.
 */
package com.peldavo.claw.pages.tasks.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldavo.claw.R
import com.peldavo.claw.common.base.PageWrapper
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.ui.FixedTopBarPageLayout
import com.peldavo.claw.common.ui.GroupStylePageTopBar
import com.peldavo.claw.common.ui.theme.ClawDesignTokens
import com.peldavo.claw.pages.tasks.model.LobsterTask
import com.peldavo.claw.pages.tasks.model.TaskExecution
import com.peldavo.claw.pages.tasks.model.TaskExecutionStatus
import com.peldavo.claw.pages.tasks.model.TaskStatus
import com.peldavo.claw.pages.tasks.viewmodel.TasksViewModel
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun TaskDetailScreen(taskId: String, model: TasksViewModel = viewModel()) {
    // Stays null until the getTask callback assigns the task.
    val taskState = remember { mutableStateOf<LobsterTask?>(null) }
    // The run dialog below exists only while this holds a run, and setting it back to null removes
    // the dialog.
    val viewingExecutionState = remember { mutableStateOf<TaskExecution?>(null) }

    // Keyed on taskId, so the fetch runs again when the id changes but not on every recomposition.
    LaunchedEffect(taskId) {
        model.getTask(taskId) { task -> taskState.value = task }
    }

    PageWrapper(model) {
        FixedTopBarPageLayout(
            backgroundColor = ClawDesignTokens.background,
            topBar = `ComposableSingletons$TaskDetailScreenKt`.lambda_1,
        ) {
            TaskDetailBoxContent(
                taskState = taskState,
                viewingExecutionState = viewingExecutionState,
                viewModel = model,
                taskId = taskId,
            )
        }

        // dismissOnClickOutside is false, so a tap outside the dialog leaves it open; the back key
        // still triggers onDismissRequest under the DialogProperties default.
        viewingExecutionState.value?.let { execution ->
            AlertDialog(
                onDismissRequest = ClearExecutionOnDismiss(viewingExecutionState),
                confirmButton = { ExecutionCloseButton(viewingExecutionState) },
                title = `ComposableSingletons$TaskDetailScreenKt`.lambda_4,
                text = { ViewExecutionBody(execution = execution) },
                properties = DialogProperties(
                    dismissOnClickOutside = false,
                ),
            )
        }
    }
}

@Composable
internal fun TaskDetailTopBar() {
    GroupStylePageTopBar(
        title = L10n.text(R.string.pages_task_detail_title),
        backgroundColor = ClawDesignTokens.surface,
        contentColor = ClawDesignTokens.textPrimary,
    )
}

/** One run: its status and time, then what it produced (its content, else its result). */
@Composable
private fun ViewExecutionBody(execution: TaskExecution) {
    Column {
        DetailRow(stringResource(R.string.pages_task_detail_label_status), formatExecutionStatus(execution.status))
        DetailRow(stringResource(R.string.pages_task_detail_label_last_run), formatIso(execution.executedAt))
        // Fallback chain: the content, else the result when the content is blank, else a dash. For
        // example, content "  " with result "ok" shows "ok".
        Text(
            text = execution.content.ifBlank { execution.result }.ifBlank { L10n.text(R.string.common_dash) },
            modifier = Modifier.padding(top = 12.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = ClawDesignTokens.textPrimary,
        )
    }
}

/**
 * The when is exhaustive over the enum, so adding a status will not compile until it has a label.
 * ACTIVE is shown with the "running" label.
 */
internal fun formatTaskStatus(status: TaskStatus): String = when (status) {
    TaskStatus.ACTIVE -> L10n.text(R.string.pages_tasks_status_running)
    TaskStatus.PAUSED -> L10n.text(R.string.pages_tasks_status_paused)
    TaskStatus.COMPLETED -> L10n.text(R.string.pages_task_status_completed)
}

internal fun formatExecutionStatus(status: TaskExecutionStatus): String = when (status) {
    TaskExecutionStatus.SUCCESS -> L10n.text(R.string.pages_task_execution_status_success)
    TaskExecutionStatus.FAILED -> L10n.text(R.string.pages_task_execution_status_failed)
    // RUNNING reuses the task list's running label.
    TaskExecutionStatus.RUNNING -> L10n.text(R.string.pages_tasks_status_running)
}

// Falls back to the raw text when it is not a parseable ISO instant.
internal fun formatIso(raw: String): String {
    // Blank input, including whitespace only, returns the dash without attempting a parse.
    if (raw.isBlank()) return L10n.text(R.string.common_dash)
    // Instant.parse accepts only an ISO-8601 instant with a Z or an offset. A run at 08:30Z
    // therefore shows as 16:30 on a device in UTC+8. Text such as "yesterday" throws, and
    // runCatching returns it unchanged.
    return runCatching {
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
            .format(Instant.parse(raw).atZone(ZoneId.systemDefault()))
    }.getOrDefault(raw)
}

@Composable
internal fun DetailRow(label: String, value: String) {
    // SpaceBetween puts the label at the left edge and the value at the right edge, and the 8dp
    // top padding separates stacked rows.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodySmall,
            color = ClawDesignTokens.textSecondary,
        )
        Text(
            text = value,
            style = MaterialTheme.typography.bodyMedium,
            color = ClawDesignTokens.textPrimary,
        )
    }
}
