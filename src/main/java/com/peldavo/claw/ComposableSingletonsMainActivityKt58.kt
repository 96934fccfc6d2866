/*
 * Opens in-chat search for one conversation. It reads five route arguments from the back-stack
 * entry and passes them straight to ChatSearchScreen; absent values become empty strings.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.chatsearch.view.ChatSearchScreen
import java.net.URLDecoder

internal object ComposableSingletonsMainActivityKt58 {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The four conversation fields are URL-decoded, so "Team%20A" becomes "Team A"; a
        // malformed escape throws.
        val conversationId = URLDecoder.decode(backStackEntry.arguments?.getString("conversationId") ?: "", "UTF-8")
        val conversationType = URLDecoder.decode(backStackEntry.arguments?.getString("conversationType") ?: "", "UTF-8")
        val conversationTitle = URLDecoder.decode(backStackEntry.arguments?.getString("conversationTitle") ?: "", "UTF-8")
        val rawConversationId = URLDecoder.decode(backStackEntry.arguments?.getString("rawConversationId") ?: "", "UTF-8")
        // entry is passed as read, without decoding, so any escapes in it reach the screen
        // unchanged.
        val entry = backStackEntry.arguments?.getString("entry") ?: ""
        ChatSearchScreen(
            conversationId = conversationId,
            conversationType = conversationType,
            conversationTitle = conversationTitle,
            rawConversationId = rawConversationId,
            entry = entry
        )
    }
}
