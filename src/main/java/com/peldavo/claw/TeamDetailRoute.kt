/*
 * Opens the team detail screen with the raw teamId argument, without URL-decoding it. An empty
 * string is used when the argument is missing.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable

internal object TeamDetailRoute {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: androidx.navigation.NavBackStackEntry) {
        val teamId = backStackEntry.arguments?.getString("teamId")
        com.peldavo.claw.pages.teamdetail.view.TeamDetailScreen(teamId ?: "")
    }
}
