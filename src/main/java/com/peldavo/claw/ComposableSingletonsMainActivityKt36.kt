/*
 * Opens the friend remark screen for the friend whose ID arrives URL-encoded in the route
 * arguments.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.frienddetail.view.FriendRemarkScreen

/**
 * A missing friendId becomes an empty string before decoding, and an encoded value such as "a%20b"
 * reaches the screen as "a b".
 */
val friendRemarkDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
    val friendId = java.net.URLDecoder.decode(backStackEntry.arguments?.getString("friendId") ?: "", "UTF-8")
    FriendRemarkScreen(friendId)
}
