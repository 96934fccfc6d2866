/*
 * Supplies the friends destination body, showing FriendsScreen without reading anything from the
 * back-stack entry.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.friends.view.FriendsScreen

object FriendsDestinationContent {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        FriendsScreen()
    }
}
