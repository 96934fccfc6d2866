/*
 * Supplies a navigation destination lambda that URL-decodes the qrToken route argument and opens
 * ScanLoginScreen with it as the initial token.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.scanlogin.view.ScanLoginScreen
import java.net.URLDecoder

internal object MainActivityLambda13 {
    /**
     * An absent qrToken yields an empty string, and decoding turns any plus signs into spaces, so
     * "a+b" arrives as "a b".
     */
    val lambda_13: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
        val it = URLDecoder.decode(backStackEntry.arguments?.getString("qrToken") ?: "", "UTF-8")
        ScanLoginScreen(initialQrToken = it)
    }
}
