/*
 * Supplies the adopt-claw destination body, showing AdoptClawScreen without reading anything from
 * the back-stack entry.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.adoptclaw.view.AdoptClawScreen

object AdoptClawDestinationContent {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        AdoptClawScreen()
    }
}
