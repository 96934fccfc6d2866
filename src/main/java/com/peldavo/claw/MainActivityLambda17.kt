/*
 * Supplies a navigation destination lambda that URL-decodes the groupId, inviterId and inviteId
 * route arguments and passes all three to GroupInviteScreen by name.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.groupinvite.view.GroupInviteScreen
import java.net.URLDecoder

internal object MainActivityLambda17 {
    /**
     * Each argument is decoded on its own, so a missing one becomes an empty string without
     * affecting the others; for example "a%20b" decodes to "a b".
     */
    val lambda_17: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
        val groupId = URLDecoder.decode(backStackEntry.arguments?.getString("groupId") ?: "", "UTF-8")
        val inviterId = URLDecoder.decode(backStackEntry.arguments?.getString("inviterId") ?: "", "UTF-8")
        val inviteId = URLDecoder.decode(backStackEntry.arguments?.getString("inviteId") ?: "", "UTF-8")
        GroupInviteScreen(groupId = groupId, inviterId = inviterId, inviteId = inviteId)
    }
}
