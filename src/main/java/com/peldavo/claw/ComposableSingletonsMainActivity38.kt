/*
 * Holds navigation route content that renders FriendsScreen without parameters and never reads the
 * back stack entry.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.friends.view.FriendsScreen

object ComposableSingletonsMainActivity38 {

    val friendsScreenContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        FriendsScreen()
    }


}
