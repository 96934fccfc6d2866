/*
 * Renders BindEmailScreen as a navigation destination's content; no route arguments are read from
 * the back stack entry.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.profilesettings.view.BindEmailScreen

val bindEmailDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    BindEmailScreen()
}
