/*
 * Shows FilePreviewScreen for this destination; no route arguments are read, and the screen
 * receives no parameters here.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.chat.view.FilePreviewScreen

internal object ComposableSingletonsMainActivityKt61 {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        FilePreviewScreen()
    }
}
