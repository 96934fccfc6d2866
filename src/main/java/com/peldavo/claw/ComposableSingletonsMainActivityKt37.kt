package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.frienddetail.view.FriendDetailScreen

// 群成员详情：复用 FriendDetailScreen，以成员 userId 作为首个参数
val groupMemberDetailDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
    val groupId = java.net.URLDecoder.decode(backStackEntry.arguments?.getString("groupId") ?: "", "UTF-8")
    val memberUserId = java.net.URLDecoder.decode(backStackEntry.arguments?.getString("memberUserId") ?: "", "UTF-8")
    val memberName = java.net.URLDecoder.decode(backStackEntry.arguments?.getString("memberName") ?: "", "UTF-8")
    val memberAvatar = java.net.URLDecoder.decode(backStackEntry.arguments?.getString("memberAvatar") ?: "", "UTF-8")
    val memberCode = java.net.URLDecoder.decode(backStackEntry.arguments?.getString("memberCode") ?: "", "UTF-8")
    FriendDetailScreen(
        memberUserId,
        groupId,
        memberName,
        memberAvatar,
        memberCode
    )
}
