/*
 * Renders the prompt section of a task's detail view: a fixed label over the task's prompt text,
 * in a column with the same 14 dp padding as the info section.
 */
package com.peldavo.claw.pages.tasks.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.peldavo.claw.R
import com.peldavo.claw.common.ui.theme.ClawDesignTokens
import com.peldavo.claw.pages.tasks.model.LobsterTask

@Composable
internal fun TaskDetailPromptContent(task: LobsterTask) {
  Column(
    modifier = Modifier.padding(14.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    Text(
      text = stringResource(R.string.pages_tasks_dialog_task_prompt_label),
      color = ClawDesignTokens.textPrimary,
      fontWeight = FontWeight.W600,
      style = MaterialTheme.typography.titleSmall
    )
    // ifBlank swaps an empty or whitespace-only prompt for the dash string, so the label never
    // sits over an empty gap; the 6 dp top padding keeps the text apart from the label.
    Text(
      text = task.prompt.ifBlank { stringResource(R.string.common_dash) },
      modifier = Modifier.padding(top = 6.dp),
      color = ClawDesignTokens.textSecondary,
      style = MaterialTheme.typography.bodyMedium
    )
  }
}
