/*
 * Supplies a navigation destination lambda that reads the returnTo route argument, URL-decodes it
 * as UTF-8 and passes the result to FriendScanScreen.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.friendscan.view.FriendScanScreen
import java.net.URLDecoder

internal object MainActivityLambda11 {
    /**
     * A missing arguments bundle or returnTo key becomes an empty string before decoding, so the
     * screen gets a non-null value.
     */
    val lambda_11: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
        val it = URLDecoder.decode(backStackEntry.arguments?.getString("returnTo") ?: "", "UTF-8")
        FriendScanScreen(returnTo = it)
    }
}
