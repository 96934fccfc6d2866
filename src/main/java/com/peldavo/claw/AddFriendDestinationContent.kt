/*
 * Supplies the add-friend destination body. It URL-decodes the keyword and source arguments, using
 * empty text for either one when it is missing. It then opens AddFriendScreen, replacing a blank
 * source with search.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.friendadd.view.AddFriendScreen

object AddFriendDestinationContent {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        val keyword = java.net.URLDecoder.decode(backStackEntry.arguments?.getString("keyword") ?: "", "UTF-8")
        val source = java.net.URLDecoder.decode(backStackEntry.arguments?.getString("source") ?: "", "UTF-8")
        AddFriendScreen(initialKeyword = keyword, source = source.ifBlank { "search" })
    }
}
