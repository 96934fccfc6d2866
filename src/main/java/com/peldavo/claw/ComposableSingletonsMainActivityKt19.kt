/*
 * Stores one composable destination body for a navigation graph: it pulls conversationId,
 * conversationTitle and rawConversationId from the back stack entry's arguments, URL-decodes each
 * as UTF-8 and hands them to GroupAnnouncementEditScreen.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.groupmanage.view.GroupAnnouncementEditScreen
import java.net.URLDecoder

internal object ComposableSingletonsMainActivityKt19 {
    /**
     * A missing arguments bundle or key becomes an empty string before decoding, so the screen
     * never gets null; a value such as "Team+A%21" arrives as "Team A!".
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
            GroupAnnouncementEditScreen(
                conversationId = conversationId,
                conversationTitle = conversationTitle,
                rawConversationId = rawConversationId
            )
        }
}
