/*
 * Opens the report evidence screen from a back-stack entry. It reads four string arguments and
 * URL-decodes each as UTF-8. The "reason" argument is passed on as the screen's selectedReason.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable

internal object ReportEvidenceRoute {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: androidx.navigation.NavBackStackEntry) {
        // Absent arguments fall back to an empty string so decode never sees null. An encoded
        // value such as "spam%20link" reaches the screen as "spam link".
        val conversationId =
            backStackEntry.arguments?.getString("conversationId") ?: ""
        val conversationType =
            backStackEntry.arguments?.getString("conversationType") ?: ""
        val conversationTitle =
            backStackEntry.arguments?.getString("conversationTitle") ?: ""
        val reason =
            backStackEntry.arguments?.getString("reason") ?: ""
        com.peldavo.claw.pages.compliance.view.ReportEvidenceScreen(
            conversationId = java.net.URLDecoder.decode(conversationId, "UTF-8"),
            conversationType = java.net.URLDecoder.decode(conversationType, "UTF-8"),
            conversationTitle = java.net.URLDecoder.decode(conversationTitle, "UTF-8"),
            selectedReason = java.net.URLDecoder.decode(reason, "UTF-8")
        )
    }
}
