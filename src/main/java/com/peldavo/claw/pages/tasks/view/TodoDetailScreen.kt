package com.peldavo.claw.pages.tasks.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.peldavo.claw.R
import com.peldavo.claw.common.base.PageWrapper
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.ui.FixedTopBarPageLayout
import com.peldavo.claw.common.ui.GroupStylePageTopBar
import com.peldavo.claw.common.ui.theme.ClawDesignTokens
import com.peldavo.claw.pages.tasks.model.TodoItem
import com.peldavo.claw.pages.tasks.model.TodoStatus
import com.peldavo.claw.pages.tasks.viewmodel.TasksViewModel

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun TodoDetailScreen(
  todoId: String,
  model: TasksViewModel = viewModel(),
) {
  var todo by remember { mutableStateOf<TodoItem?>(null) }
  LaunchedEffect(todoId) {
    model.getTodo(todoId) { todo = it }
  }
  PageWrapper(model = model) {
    FixedTopBarPageLayout(
      background = ClawDesignTokens.background,
      topBar = { TodoDetailTopBar() },
    ) {
      TodoDetailContent(todo = todo, model = model)
    }
  }
}

@Composable
private fun TodoDetailTopBar() {
  GroupStylePageTopBar(
    title = L10n.text(R.string.pages_todo_detail_title),
    containerColor = ClawDesignTokens.surface,
    contentColor = ClawDesignTokens.textPrimary,
    showDivider = true,
  )
}

@Composable
private fun DetailRow(label: String, value: String) {
  Row(
    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(label, color = ClawDesignTokens.textSecondary, style = MaterialTheme.typography.bodySmall)
    Text(value, color = ClawDesignTokens.textPrimary, style = MaterialTheme.typography.bodyMedium)
  }
}

private fun formatTodoStatus(status: TodoStatus): String = when (status) {
  TodoStatus.PENDING -> L10n.text(R.string.pages_todo_status_pending)
  TodoStatus.COMPLETED -> L10n.text(R.string.pages_todo_status_completed)
  TodoStatus.IGNORED -> L10n.text(R.string.pages_todo_status_ignored)
  TodoStatus.EXPIRED -> L10n.text(R.string.pages_todo_status_expired)
}

// Falls back to the raw text when it is not a parsable ISO-8601 instant.
private fun formatIso(raw: String): String {
  if (raw.isBlank()) {
    return L10n.text(R.string.common_dash)
  }
  // Instant.parse throws on text without a zone suffix or on any other malformed value.
  // runCatching turns that into the raw string, so a bad timestamp is shown as-is instead of
  // crashing the screen.
  return runCatching {
    val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
    // The instant is converted to the device's zone, so the same value can show a different
    // wall-clock time on different devices. The pattern uses a 24-hour clock and drops seconds.
    formatter.format(Instant.parse(raw).atZone(ZoneId.systemDefault()))
  }.getOrDefault(raw)
}
