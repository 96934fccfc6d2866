/*
 * Holds navigation route content that renders ContactsNewFriendsScreen with no parameters; the
 * back stack entry passed in is never read.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.friends.view.ContactsNewFriendsScreen

object ComposableSingletonsMainActivity39 {

    val contactsNewFriendsScreenContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        ContactsNewFriendsScreen()
    }


}
