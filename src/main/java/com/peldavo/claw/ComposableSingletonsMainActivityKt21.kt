/*
 * Stores a composable destination body that decodes three conversation arguments from the back
 * stack entry and opens GroupAdminsScreen with them.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.groupmanage.view.GroupAdminsScreen
import java.net.URLDecoder

internal object ComposableSingletonsMainActivityKt21 {
    /**
     * The three values are read by key, defaulted to an empty string when the bundle or key is
     * missing, and URL-decoded as UTF-8, so "Group%20One" reaches the screen as "Group One".
     */
    @JvmField
    var lambda1: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { backStackEntry ->
            val conversationId = URLDecoder.decode(
                backStackEntry.arguments?.getString("conversationId") ?: "",
                "UTF-8"
            )
            val conversationTitle = URLDecoder.decode(
                backStackEntry.arguments?.getString("conversationTitle") ?: "",
                "UTF-8"
            )
            val rawConversationId = URLDecoder.decode(
                backStackEntry.arguments?.getString("rawConversationId") ?: "",
                "UTF-8"
            )
            GroupAdminsScreen(
                conversationId = conversationId,
                conversationTitle = conversationTitle,
                rawConversationId = rawConversationId
            )
        }
}
