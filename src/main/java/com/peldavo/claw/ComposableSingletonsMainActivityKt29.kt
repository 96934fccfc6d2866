/*
 * Binds a navigation destination to the profile settings screen, ignoring the back stack entry and
 * any route arguments.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.profilesettings.view.ProfileSettingsScreen

val profileSettingsDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    ProfileSettingsScreen()
}
