/*
 * Shows the recharge screen for its destination, reading no arguments from the back-stack entry.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable

internal object RechargeRoute {
    @Composable
    fun AnimatedContentScope.Content(it: androidx.navigation.NavBackStackEntry) {
        com.peldavo.claw.pages.recharge.view.RechargeScreen()
    }
}
