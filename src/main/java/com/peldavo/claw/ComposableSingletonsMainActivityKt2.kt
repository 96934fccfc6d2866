/*
 * Supplies a navigation destination body that ignores its back stack entry and simply shows
 * GuideSceneScreen with no parameters.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.guide.view.GuideSceneScreen

internal object ComposableSingletonsMainActivityKt2 {
    @JvmField
    var lambda1: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            GuideSceneScreen()
        }
}
