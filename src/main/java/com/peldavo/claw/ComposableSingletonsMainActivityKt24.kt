/*
 * Supplies a navigation destination body that draws UserFeedbackScreen with no parameters; the
 * back stack entry passed in is never read.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.settings.view.UserFeedbackScreen

internal object ComposableSingletonsMainActivityKt24 {
    @JvmField
    var lambda1: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            UserFeedbackScreen()
        }
}
