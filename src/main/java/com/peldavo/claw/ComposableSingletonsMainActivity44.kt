/*
 * Provides route content that gets a DiscoverViewModel scoped to the back stack entry and passes
 * it to DiscoverScreen.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.discover.view.DiscoverScreen
import com.peldavo.claw.pages.discover.viewmodel.DiscoverViewModel

object ComposableSingletonsMainActivity44 {

    /**
     * Because it is scoped to the entry, the same instance survives recomposition until this
     * destination leaves the back stack.
     */
    val discoverScreenContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { backStackEntry ->
            val discoverViewModel: DiscoverViewModel = viewModel(viewModelStoreOwner = backStackEntry)
            DiscoverScreen(discoverViewModel)
        }

}
