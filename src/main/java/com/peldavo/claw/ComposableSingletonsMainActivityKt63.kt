/*
 * Shows TeamArtifactShareScreen for this destination; the back-stack entry's arguments are not
 * read, so the screen gets no route values.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.teamartifacts.view.TeamArtifactShareScreen

internal object ComposableSingletonsMainActivityKt63 {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        TeamArtifactShareScreen()
    }
}
