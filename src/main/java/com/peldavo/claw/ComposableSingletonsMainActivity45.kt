/*
 * Provides route content that maps the route's type argument to an AgreementDocument and shows it
 * in AgreementScreen.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.agreement.AgreementDocument
import com.peldavo.claw.pages.agreement.AgreementScreen

object ComposableSingletonsMainActivity45 {

    /**
     * The raw, undecoded string, null when absent, goes to fromRouteValue to choose the document.
     */
    val agreementScreenContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { backStackEntry ->
            val type = AgreementDocument.fromRouteValue(backStackEntry.arguments?.getString("type"))
            AgreementScreen(
                document = type,
            )
        }


}
