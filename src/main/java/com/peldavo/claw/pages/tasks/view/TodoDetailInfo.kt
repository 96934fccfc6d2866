package com.peldavo.claw.pages.tasks.view

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldavo.claw.R
import com.peldavo.claw.common.ui.theme.ClawDesignTokens
import com.peldavo.claw.pages.tasks.model.TodoItem

@Composable
fun TodoDetailInfo(item: TodoItem) {
    Column(modifier = Modifier.padding(14.dp)) {
            // A blank title shows the localized default title instead.
            Text(
                text = item.title.ifBlank { stringResource(R.string.pages_tasks_default_title) },
                color = ClawDesignTokens.textPrimary,
                fontWeight = FontWeight.W700,
                style = androidx.compose.material3.MaterialTheme.typography.titleMedium,
            )

            // A blank description falls back to content; if both are blank, the paragraph is
            // skipped.
            val description = item.description.ifBlank { item.content }
            if (description.isNotBlank()) {
                Text(
                    text = description,
                    color = ClawDesignTokens.textSecondary,
                    modifier = Modifier.padding(top = 8.dp),
                    style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
                )
            }

            // Status goes through formatTodoStatus for its display text.
            DetailRow(label = stringResource(R.string.pages_todo_detail_label_status), value = formatTodoStatus(item.status))
            DetailRow(label = stringResource(R.string.pages_todo_detail_label_created_at), value = formatIso(item.createdAt))
            // Deadline and completedAt rows appear only for non-null, non-blank values, unlike
            // createdAt, which is always formatted.
            if (!item.deadline.isNullOrBlank()) {
                DetailRow(label = stringResource(R.string.pages_todo_detail_label_deadline), value = formatIso(item.deadline))
            }
            if (!item.completedAt.isNullOrBlank()) {
                DetailRow(
                    label = stringResource(R.string.pages_todo_detail_label_completed_at),
                    value = formatIso(item.completedAt)
                )
            }
    }
}
