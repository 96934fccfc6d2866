/*
 * Supplies a navigation destination content lambda that shows FriendPhoneContactsScreen and reads
 * no arguments from the back stack entry.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.friendphone.view.FriendPhoneContactsScreen

internal object MainActivityLambda10 {
    val lambda_10: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        FriendPhoneContactsScreen()
    }
}
