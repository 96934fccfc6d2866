/*
 * Shows a placeholder message in the theme's muted onSurfaceVariant colour at bodyLarge size, with
 * no icon or action.
 */
package com.peldavo.claw.common.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun EmptyView(message: String) {
    Text(
        text = message,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyLarge,
    )
}
