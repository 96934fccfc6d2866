/*
 * Opens the report result detail screen with the notificationId argument, URL-decoded as UTF-8. A
 * missing argument is passed on as an empty string.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable

internal object ReportResultDetailRoute {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: androidx.navigation.NavBackStackEntry) {
        val notificationId = backStackEntry.arguments?.getString("notificationId") ?: ""
        com.peldavo.claw.pages.compliance.view.ReportResultDetailScreen(
            java.net.URLDecoder.decode(
                notificationId,
                "UTF-8",
            ),
        )
    }
}
