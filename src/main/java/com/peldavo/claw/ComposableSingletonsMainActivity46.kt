/*
 * Provides route content that URL-decodes the agentId argument and passes it, with a
 * DiscoverViewModel scoped to this back stack entry, to ShareAgentDetailScreen.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.discover.view.ShareAgentDetailScreen
import com.peldavo.claw.pages.discover.viewmodel.DiscoverViewModel
import java.net.URLDecoder

object ComposableSingletonsMainActivity46 {

    /**
     * A missing agentId becomes an empty string. Because this entry owns the view model, it is not
     * the instance held by the discover route's entry.
     */
    val shareAgentDetailScreenContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { backStackEntry ->
            val agentId = URLDecoder.decode(
                backStackEntry.arguments?.getString("agentId") ?: "", "UTF-8"
            )
            val discoverViewModel: DiscoverViewModel = viewModel(viewModelStoreOwner = backStackEntry)
            ShareAgentDetailScreen(agentId = agentId, discoverViewModel = discoverViewModel)
        }


}
