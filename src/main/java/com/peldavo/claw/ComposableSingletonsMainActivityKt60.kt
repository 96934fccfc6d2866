/*
 * Shows MediaPreviewScreen for this destination without reading any route arguments, so the screen
 * is called with no parameters.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.chat.view.MediaPreviewScreen

internal object ComposableSingletonsMainActivityKt60 {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        MediaPreviewScreen()
    }
}
