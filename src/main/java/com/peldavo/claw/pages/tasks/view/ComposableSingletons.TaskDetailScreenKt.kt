/*
 * Keeps composable lambdas for the task detail screen as properties of one object, so each is
 * built once and reused instead of allocated at every call. Two go through
 * composableLambdaInstance with a fixed key; the two RowScope ones are plain extension functions
 * that must run inside a slot supplying a RowScope, such as button content.
 */
package com.peldavo.claw.pages.tasks.view

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.peldavo.claw.R

object `ComposableSingletons$TaskDetailScreenKt` {

  // Top bar of the task detail screen
  @Suppress("unused", "ObjectPropertyName", "KotlinRedundantDiagnosticSuppress", "UNCHECKED_CAST")
  internal val lambda_1: @Composable () -> Unit =
    composableLambdaInstance(-1465002797, false, @Composable {
      // Takes no arguments, so the lambda captures nothing and one shared instance serves every
      // caller.
      TaskDetailTopBar()
    }) as @Composable () -> Unit

  // Content of the delete button
  @Suppress("unused", "ObjectPropertyName", "KotlinRedundantDiagnosticSuppress", "UNCHECKED_CAST")
  internal val lambda_2: @Composable RowScope.() -> Unit =
    @Composable fun RowScope.() {
      Text(
        text = stringResource(R.string.pages_task_detail_action_delete),
      )
    }

  // Content of the confirm button
  @Suppress("unused", "ObjectPropertyName", "KotlinRedundantDiagnosticSuppress", "UNCHECKED_CAST")
  internal val lambda_3: @Composable RowScope.() -> Unit =
    @Composable fun RowScope.() {
      // The color is fixed rather than taken from the theme.
      Text(
        text = stringResource(R.string.common_action_confirm),
        color = Color(0xFF191919),
      )
    }

  // Title of the execution detail section
  @Suppress("unused", "ObjectPropertyName", "KotlinRedundantDiagnosticSuppress", "UNCHECKED_CAST")
  internal val lambda_4: @Composable () -> Unit =
    composableLambdaInstance(197733956, false, @Composable {
      Text(
        text = stringResource(R.string.pages_task_detail_execution_detail_title),
        color = Color(0xFF191919),
      )
    }) as @Composable () -> Unit
}
