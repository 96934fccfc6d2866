/*
 * Supplies a navigation destination body that draws InviteUsersScreen with no parameters, so
 * nothing from the back stack entry reaches it.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.settings.view.InviteUsersScreen

internal object ComposableSingletonsMainActivityKt25 {
    @JvmField
    var lambda1: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            InviteUsersScreen()
        }
}
