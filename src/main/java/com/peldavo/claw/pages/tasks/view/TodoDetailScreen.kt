/*
 * Shows one to-do, looked up by id through the tasks view model, inside the shared page wrapper
 * and fixed-top-bar layout. The screen holds the loaded item in local state that starts at null
 * and passes it down to the content. The content shows a not-found message until a non-null item
 * arrives. Otherwise it stacks an info card, an artifacts card when there are any, and an accept
 * button for pending items only. A separate helper maps each status to localized text.
 */
package com.peldavo.claw.pages.tasks.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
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

@Composable
fun TodoDetailScreen(
  todoId: String,
  model: TasksViewModel = viewModel(),
) {
  // Starts null, so the not-found view shows on first composition and until the lookup calls back.
  // Because this remember has no key, a changed id keeps the previous item on screen until the new
  // callback assigns.
  var todo by remember { mutableStateOf<TodoItem?>(null) }
  LaunchedEffect(todoId) {
    // Assigning to the state triggers recomposition. A null result keeps the not-found view.
    model.getTodo(todoId) { todo = it }
  }
  PageWrapper(viewModel = model) {
    FixedTopBarPageLayout(
      backgroundColor = ClawDesignTokens.background,
      topBar = `ComposableSingletons$TodoDetailScreenKt`.lambda_1,
    ) {
      TodoDetailContent(todo = todo, model = model)
    }
  }
}

@Composable
internal fun TodoDetailTopBar() {
  GroupStylePageTopBar(
    title = L10n.text(R.string.pages_todo_detail_title),
    backgroundColor = ClawDesignTokens.surface,
    contentColor = ClawDesignTokens.textPrimary,
    showBottomDivider = true,
  )
}

/** The to-do's details and artifacts; a pending one can be marked completed, which accepts it and leaves. */
@Composable
private fun TodoDetailContent(todo: TodoItem?, model: TasksViewModel) {
  if (todo == null) {
    Column(
      modifier = Modifier.fillMaxSize(),
      horizontalAlignment = Alignment.CenterHorizontally,
      verticalArrangement = Arrangement.Center,
    ) {
      Text(stringResource(R.string.pages_todo_detail_not_found), color = ClawDesignTokens.textSecondary)
    }
    return
  }
  Column(
    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = ClawDesignTokens.surface) {
      TodoDetailInfo(todo)
    }
    // With an empty artifacts list, the second card is skipped entirely, leaving no blank surface
    // behind.
    if (todo.artifacts.isNotEmpty()) {
      Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = ClawDesignTokens.surface) {
        TodoArtifacts(todo)
      }
    }
    // Only PENDING gets the button. COMPLETED, IGNORED and EXPIRED items are read-only here.
    if (todo.status == TodoStatus.PENDING) {
      Button(onClick = TodoAcceptAction(model, todo), modifier = Modifier.fillMaxWidth(), content = `ComposableSingletons$TodoDetailScreenKt`.lambda_2)
    }
  }
}

internal fun formatTodoStatus(status: TodoStatus): String = when (status) {
  TodoStatus.PENDING -> L10n.text(R.string.pages_todo_status_pending)
  TodoStatus.COMPLETED -> L10n.text(R.string.pages_todo_status_completed)
  TodoStatus.IGNORED -> L10n.text(R.string.pages_todo_status_ignored)
  TodoStatus.EXPIRED -> L10n.text(R.string.pages_todo_status_expired)
}

