/*
 * Opens the team artifacts screen for a conversation. It URL-decodes four route arguments from the
 * back-stack entry and passes them by name to TeamArtifactsScreen.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.teamartifacts.view.TeamArtifactsScreen
import java.net.URLDecoder

internal object ComposableSingletonsMainActivityKt62 {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Each missing argument becomes an empty string before decoding, so decode never sees
        // null; "a+b%2Fc" decodes to "a b/c", and a bad escape throws.
        val conversationId = URLDecoder.decode(backStackEntry.arguments?.getString("conversationId") ?: "", "UTF-8")
        val conversationType = URLDecoder.decode(backStackEntry.arguments?.getString("conversationType") ?: "", "UTF-8")
        val conversationTitle = URLDecoder.decode(backStackEntry.arguments?.getString("conversationTitle") ?: "", "UTF-8")
        val rawConversationId = URLDecoder.decode(backStackEntry.arguments?.getString("rawConversationId") ?: "", "UTF-8")
        TeamArtifactsScreen(
            conversationId = conversationId,
            conversationType = conversationType,
            conversationTitle = conversationTitle,
            rawConversationId = rawConversationId,
        )
    }
}
