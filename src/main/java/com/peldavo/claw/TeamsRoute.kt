/*
 * Shows the teams screen for its destination, ignoring every argument of the back-stack entry.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable

internal object TeamsRoute {
    @Composable
    fun AnimatedContentScope.Content(it: androidx.navigation.NavBackStackEntry) {
        com.peldavo.claw.pages.teams.view.TeamsScreen()
    }
}
