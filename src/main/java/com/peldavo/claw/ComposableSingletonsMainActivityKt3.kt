/*
 * Maps a navigation destination to the conversation list screen; the back stack entry passed in is
 * left unused.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.conversationlist.view.ConversationListScreen

val conversationListDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    ConversationListScreen()
}
