/*
 * Supplies a navigation destination lambda that URL-decodes the entry route argument as UTF-8 and
 * hands it to ProfileQrScreen.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.profileqr.view.ProfileQrScreen
import java.net.URLDecoder

internal object MainActivityLambda15 {
    /**
     * When entry is missing, the elvis operator substitutes an empty string, which decodes to an
     * empty string.
     */
    val lambda_15: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
        val it = URLDecoder.decode(backStackEntry.arguments?.getString("entry") ?: "", "UTF-8")
        ProfileQrScreen(entry = it)
    }
}
