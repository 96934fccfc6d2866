/*
 * Shows an error message as plain Text with default styling.
 */
package com.peldavo.claw.common.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun ErrorView(message: String) {
    Text(text = message)
}
