/*
 * Supplies a navigation destination lambda that URL-decodes the groupId and groupName route
 * arguments and opens GroupRenameScreen for that group.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.groupmanage.view.GroupRenameScreen
import java.net.URLDecoder

internal object MainActivityLambda18 {
    /**
     * The decoded groupName becomes the screen's initial name, and either missing argument is
     * passed on as an empty string.
     */
    val lambda_18: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
        val it = URLDecoder.decode(backStackEntry.arguments?.getString("groupId") ?: "", "UTF-8")
        val currentName = URLDecoder.decode(backStackEntry.arguments?.getString("groupName") ?: "", "UTF-8")
        GroupRenameScreen(groupId = it, initialGroupName = currentName)
    }
}
