/*
 * Provides a composable lambda that renders ClawApp as the content of AppTheme.
 */
package com.peldavo.claw

import androidx.compose.runtime.Composable
import com.peldavo.claw.common.ui.theme.AppTheme

internal object MainActivityLambda12 {
    val lambda_12: @Composable () -> Unit = {
        AppTheme {
            ClawApp()
        }
    }
}
