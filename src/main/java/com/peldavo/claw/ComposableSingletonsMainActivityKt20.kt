/*
 * Stores a composable destination body that reads conversationId, conversationTitle and
 * rawConversationId from the back stack entry, URL-decodes each with UTF-8 and shows
 * GroupAnnouncementDetailScreen with them.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.groupmanage.view.GroupAnnouncementDetailScreen
import java.net.URLDecoder

internal object ComposableSingletonsMainActivityKt20 {
    /**
     * Each lookup falls back to an empty string when the arguments bundle or key is absent, so
     * decoding never sees null; for example "a%2Fb" becomes "a/b" before it reaches the screen.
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
            GroupAnnouncementDetailScreen(
                conversationId = conversationId,
                conversationTitle = conversationTitle,
                rawConversationId = rawConversationId
            )
        }
}
