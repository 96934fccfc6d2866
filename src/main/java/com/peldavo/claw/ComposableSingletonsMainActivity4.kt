/*
 * Supplies route content that renders DebugScreen without parameters.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.debug.view.DebugScreen

/**
 * 调试页面路由的 composable 内容
 */
object ComposableSingletonsMainActivity4 {

    /**
     * The back stack entry is ignored, so route arguments never reach the screen.
     */
    val debugScreenContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        DebugScreen()
    }

}
