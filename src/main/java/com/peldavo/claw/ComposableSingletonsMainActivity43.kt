/*
 * Provides route content that passes the route's taskId argument to TaskDetailScreen.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.tasks.view.TaskDetailScreen

object ComposableSingletonsMainActivity43 {

    /**
     * Without a bundle or taskId, an empty id is passed; the string is not URL-decoded.
     */
    val taskDetailScreenContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { backStackEntry ->
            val taskId = backStackEntry.arguments?.getString("taskId") ?: ""
            TaskDetailScreen(taskId = taskId)
        }


}
