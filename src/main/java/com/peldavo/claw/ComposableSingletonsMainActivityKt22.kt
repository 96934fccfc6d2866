/*
 * Supplies a navigation destination body that ignores the back stack entry and shows
 * SettingsScreen without passing any arguments to it.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.settings.view.SettingsScreen

internal object ComposableSingletonsMainActivityKt22 {
    @JvmField
    var lambda1: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            SettingsScreen()
        }
}
