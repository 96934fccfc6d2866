/*
 * Provides route content that renders TasksScreen without parameters; the back stack entry
 * supplied by navigation is not read.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.tasks.view.TasksScreen

object ComposableSingletonsMainActivity41 {

    val tasksScreenContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        TasksScreen()
    }


}
