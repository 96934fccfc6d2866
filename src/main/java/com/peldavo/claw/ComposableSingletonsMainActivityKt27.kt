/*
 * Supplies a navigation destination body that shows AccountCancelVerifyScreen with no parameters,
 * taking nothing from the back stack entry it receives.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.compliance.view.AccountCancelVerifyScreen

internal object ComposableSingletonsMainActivityKt27 {
    @JvmField
    var lambda1: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            AccountCancelVerifyScreen()
        }
}
