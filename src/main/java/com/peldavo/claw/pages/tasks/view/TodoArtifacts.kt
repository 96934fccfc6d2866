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
fun TodoArtifacts(item: TodoItem) {
    // The 14dp padding wraps the title and every bullet line as one block.
    Column(modifier = Modifier.padding(14.dp)) {
            Text(
                text = stringResource(R.string.pages_todo_detail_artifacts_title),
                color = ClawDesignTokens.textPrimary,
                fontWeight = FontWeight.W600,
                style = androidx.compose.material3.MaterialTheme.typography.titleSmall,
            )
            // An empty artifacts list leaves only the title; each artifact is interpolated into
            // the text, so it prints through its toString, spaced 6dp below the line above.
            item.artifacts.forEach { artifact ->
                Text(
                    text = "• $artifact",
                    color = ClawDesignTokens.textSecondary,
                    modifier = Modifier.padding(top = 6.dp),
                    style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
                )
            }
    }
}
