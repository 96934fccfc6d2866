/*
 * Supplies a navigation destination body that shows AccountCancelIntroScreen without parameters;
 * the back stack entry and its arguments stay unread.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.compliance.view.AccountCancelIntroScreen

internal object ComposableSingletonsMainActivityKt26 {
    @JvmField
    var lambda1: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            AccountCancelIntroScreen()
        }
}
