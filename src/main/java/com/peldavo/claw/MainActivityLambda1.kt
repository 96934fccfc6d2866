/*
 * Holds a composable lambda that renders ClawApp without any wrapping theme.
 */
package com.peldavo.claw

import androidx.compose.runtime.Composable

internal object MainActivityLambda1 {
    val lambda_1: @Composable () -> Unit = {
        ClawApp()
    }
}
