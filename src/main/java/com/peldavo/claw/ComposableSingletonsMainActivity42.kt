package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.tasks.view.TodoDetailScreen

object ComposableSingletonsMainActivity42 {

    val todoDetailScreenContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { backStackEntry ->
            val todoId = backStackEntry.arguments?.getString("todoId") ?: ""
            TodoDetailScreen(todoId = todoId)
        }


}
