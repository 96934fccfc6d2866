/*
 * Turns the group-chats route's arguments into launch parameters: it reads a boolean flag and two
 * URL-encoded strings from the back stack entry, decodes the strings and passes all three to
 * ContactGroupChatsScreen.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.friends.view.ContactGroupChatsScreen
import java.net.URLDecoder

object ComposableSingletonsMainActivity40 {

    /**
     * A missing arguments bundle gives false and two empty strings. Decoding also turns '+' into a
     * space, so "a+b" arrives as "a b".
     */
    val contactGroupChatsScreenContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { backStackEntry ->
            // 获取参数
            val args = backStackEntry.arguments
            val showTeamWorkPanel = args?.getBoolean("showTeamWorkPanel") == true

            // 获取 focusGroupId 并解码
            val focusGroupId = URLDecoder.decode(args?.getString("focusGroupId") ?: "", "UTF-8")
            // 获取 focusGroupName 并解码
            val focusGroupName = URLDecoder.decode(args?.getString("focusGroupName") ?: "", "UTF-8")

            // 渲染群聊页面，传入参数
            ContactGroupChatsScreen(
                showTeamWorkPanelOnLaunch = showTeamWorkPanel,
                focusGroupIdOnLaunch = focusGroupId,
                focusGroupNameOnLaunch = focusGroupName
            )
        }


}
