/*
 * Supplies a navigation destination lambda that URL-decodes the selectedUserId route argument and
 * passes it to GroupCreateScreen.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.groupcreate.view.GroupCreateScreen
import java.net.URLDecoder

internal object MainActivityLambda16 {
    /**
     * The decoded id is passed by position; a missing selectedUserId becomes an empty string
     * rather than null.
     */
    val lambda_16: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
        val it = URLDecoder.decode(backStackEntry.arguments?.getString("selectedUserId") ?: "", "UTF-8")
        GroupCreateScreen(it)
    }
}
