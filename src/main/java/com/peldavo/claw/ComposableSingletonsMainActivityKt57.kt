/*
 * Opens conversation search and turns the route's "scope" argument into a ConversationSearchScope
 * for the screen.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.conversationsearch.view.ConversationSearchScreen
import com.peldavo.claw.pages.conversationsearch.viewmodel.ConversationSearchScope
import java.net.URLDecoder

internal object ComposableSingletonsMainActivityKt57 {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing argument decodes to an empty string, so fromRaw always receives a non-null
        // value.
        val scopeRaw = URLDecoder.decode(backStackEntry.arguments?.getString("scope") ?: "", "UTF-8")
        ConversationSearchScreen(searchScope = ConversationSearchScope.fromRaw(scopeRaw))
    }
}
