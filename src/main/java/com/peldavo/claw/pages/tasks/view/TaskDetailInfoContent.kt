/*
 * Renders the info section of a task's detail view as one padded column: the title and description
 * as free text, then four label/value rows for status, schedule, last run and next run. Labels
 * come from string resources, while values go through formatTaskStatus and formatIso, so how
 * status and times read is decided there, not here.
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
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.ui.theme.ClawDesignTokens
import com.peldavo.claw.pages.tasks.model.LobsterTask

@Composable
internal fun TaskDetailInfoContent(task: LobsterTask) {
  Column(
    modifier = Modifier.padding(14.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    // The W700 weight sets the title above the description, which sits 6 dp lower in the secondary
    // text color.
    Text(
      text = task.title,
      color = ClawDesignTokens.textPrimary,
      fontWeight = FontWeight.W700,
      style = MaterialTheme.typography.titleMedium
    )
    Text(
      text = task.description,
      modifier = Modifier.padding(top = 6.dp),
      color = ClawDesignTokens.textSecondary,
      style = MaterialTheme.typography.bodyMedium
    )
    DetailRow(
      label = stringResource(R.string.pages_task_detail_label_status),
      value = formatTaskStatus(task.status)
    )
    // A blank schedule, including one of only spaces such as "  ", shows the dash string instead
    // of an empty value beside its label.
    DetailRow(
      label = stringResource(R.string.pages_task_detail_label_schedule),
      value = task.schedule.ifBlank { L10n.text(R.string.common_dash) }
    )
    DetailRow(
      label = stringResource(R.string.pages_task_detail_label_last_run),
      value = formatIso(task.lastRunAt)
    )
    DetailRow(
      label = stringResource(R.string.pages_task_detail_label_next_run),
      value = formatIso(task.nextRunAt)
    )
  }
}
