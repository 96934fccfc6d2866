/*
 * Supplies the chat detail destination body. It reads conversation id, type, title, raw id and
 * mode from the entry's arguments and URL-decodes each as UTF-8, using empty text for any that are
 * missing. It passes them to ChatScreen. Title and raw id are read first and decoded at the call
 * site, while the other three are decoded as they are read.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.chat.view.ChatScreen

object ChatDestinationContent {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        val conversationId =
            java.net.URLDecoder.decode(backStackEntry.arguments?.getString("conversationId") ?: "", "UTF-8")
        val conversationType =
            java.net.URLDecoder.decode(backStackEntry.arguments?.getString("conversationType") ?: "", "UTF-8")
        val conversationTitle = backStackEntry.arguments?.getString("conversationTitle") ?: ""
        val rawConversationId = backStackEntry.arguments?.getString("rawConversationId") ?: ""
        val mode =
            java.net.URLDecoder.decode(backStackEntry.arguments?.getString("mode") ?: "", "UTF-8")
        ChatScreen(
            conversationId = conversationId,
            conversationType = conversationType,
            conversationTitle = java.net.URLDecoder.decode(conversationTitle, "UTF-8"),
            rawConversationId = java.net.URLDecoder.decode(rawConversationId, "UTF-8"),
            mode = mode
        )
    }
}
