/*
 * Builds the chat settings screen from a navigation back-stack entry. It reads seven string
 * arguments. Five text values are URL-decoded as UTF-8 and passed straight to ChatSettingsScreen.
 * The pin and mute strings become booleans first.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable

internal object ChatSettingsRoute {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: androidx.navigation.NavBackStackEntry) {
        // A missing bundle or argument becomes an empty string, so decode always gets a non-null
        // String and the screen always gets a value.
        val conversationId =
            backStackEntry.arguments
                ?.getString("conversationId")
                .orEmpty()
        val conversationType =
            backStackEntry.arguments
                ?.getString("conversationType")
                .orEmpty()
        val conversationTitle =
            backStackEntry.arguments
                ?.getString("conversationTitle")
                .orEmpty()
        val rawConversationId =
            backStackEntry.arguments
                ?.getString("rawConversationId")
                .orEmpty()
        // The route declares both as strings ("true"/"false"); a missing one is false.
        val isPinned =
            backStackEntry.arguments?.getString("isPinned") == "true"
        val isMuted =
            backStackEntry.arguments?.getString("isMuted") == "true"
        val peerAvatar =
            backStackEntry.arguments
                ?.getString("peerAvatar")
                .orEmpty()
        // URLDecoder treats its input as form data: "My+Chat%2F1" arrives as "My Chat/1". A
        // malformed percent escape makes decode throw IllegalArgumentException while composing.
        com.peldavo.claw.pages.compliance.view.ChatSettingsScreen(
            conversationId = java.net.URLDecoder.decode(conversationId, "UTF-8"),
            conversationType = java.net.URLDecoder.decode(conversationType, "UTF-8"),
            conversationTitle = java.net.URLDecoder.decode(conversationTitle, "UTF-8"),
            rawConversationId = java.net.URLDecoder.decode(rawConversationId, "UTF-8"),
            isPinned = isPinned,
            isMuted = isMuted,
            peerAvatar = java.net.URLDecoder.decode(peerAvatar, "UTF-8"),
        )
    }
}
