/*
 * Opens the report reason screen with the conversation id, type and title arguments, each
 * URL-decoded as UTF-8 before being passed to ReportReasonScreen.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable

internal object ReportReasonRoute {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: androidx.navigation.NavBackStackEntry) {
        // Each absent argument becomes an empty string, because decode needs a non-null String.
        val conversationId =
            backStackEntry.arguments?.getString("conversationId") ?: ""
        val conversationType =
            backStackEntry.arguments?.getString("conversationType") ?: ""
        val conversationTitle =
            backStackEntry.arguments?.getString("conversationTitle") ?: ""
        // A malformed percent escape in any argument makes decode throw IllegalArgumentException
        // during composition.
        com.peldavo.claw.pages.compliance.view.ReportReasonScreen(
            conversationId = java.net.URLDecoder.decode(
                conversationId,
                "UTF-8"
            ),
            conversationType = java.net.URLDecoder.decode(
                conversationType,
                "UTF-8"
            ),
            conversationTitle = java.net.URLDecoder.decode(
                conversationTitle,
                "UTF-8"
            )
        )
    }
}
