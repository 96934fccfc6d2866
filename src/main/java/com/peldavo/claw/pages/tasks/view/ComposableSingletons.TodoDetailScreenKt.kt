package com.peldavo.claw.pages.tasks.view

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import com.peldavo.claw.R

object `ComposableSingletons$TodoDetailScreenKt` {

  // Top bar of the todo detail screen
  @Suppress("unused", "ObjectPropertyName", "KotlinRedundantDiagnosticSuppress", "UNCHECKED_CAST")
  internal val lambda_1: @Composable () -> Unit =
    composableLambdaInstance(116406771, false, @Composable {
      TodoDetailTopBar()
    }) as @Composable () -> Unit

  // Content of the mark-completed button
  @Suppress("unused", "ObjectPropertyName", "KotlinRedundantDiagnosticSuppress", "UNCHECKED_CAST")
  internal val lambda_2: @Composable RowScope.() -> Unit =
    @Composable fun RowScope.() {
      // stringResource resolves during composition, so the label follows the current locale.
      Text(
        text = stringResource(R.string.pages_todo_detail_action_mark_completed),
      )
    }
}
