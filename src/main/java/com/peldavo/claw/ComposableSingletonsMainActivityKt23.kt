/*
 * Supplies a navigation destination body that shows SplashScreen with no parameters, leaving the
 * back stack entry and its arguments unused.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.splash.view.SplashScreen

internal object ComposableSingletonsMainActivityKt23 {
    @JvmField
    var lambda1: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            SplashScreen()
        }
}
