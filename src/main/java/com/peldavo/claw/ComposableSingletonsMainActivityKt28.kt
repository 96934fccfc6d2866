/*
 * Supplies a navigation destination body that shows AccountCancelConfirmScreen with no parameters,
 * taking nothing from the back stack entry it is given.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.compliance.view.AccountCancelConfirmScreen

internal object ComposableSingletonsMainActivityKt28 {
    @JvmField
    var lambda1: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            AccountCancelConfirmScreen()
        }
}
