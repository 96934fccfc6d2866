package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.frienddetail.view.FriendDetailScreen

// 文本参数均经过 URL 编码传入，此处解码；isFriend / exitFriendChatOnDelete 以 "1" 表示 true
val friendDetailDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
    val friendId = java.net.URLDecoder.decode(backStackEntry.arguments?.getString("friendId") ?: "", "UTF-8")
    val groupId = java.net.URLDecoder.decode(backStackEntry.arguments?.getString("groupId") ?: "", "UTF-8")
    val memberName = java.net.URLDecoder.decode(backStackEntry.arguments?.getString("memberName") ?: "", "UTF-8")
    val memberAvatar = java.net.URLDecoder.decode(backStackEntry.arguments?.getString("memberAvatar") ?: "", "UTF-8")
    val memberCode = java.net.URLDecoder.decode(backStackEntry.arguments?.getString("memberCode") ?: "", "UTF-8")
    val memberType = java.net.URLDecoder.decode(backStackEntry.arguments?.getString("memberType") ?: "", "UTF-8")
    val memberRemark = java.net.URLDecoder.decode(backStackEntry.arguments?.getString("memberRemark") ?: "", "UTF-8")
    val isFriend = (backStackEntry.arguments?.getString("isFriend") ?: "") == "1"
    val exitFriendChatOnDelete = (backStackEntry.arguments?.getString("exitFriendChatOnDelete") ?: "") == "1"
    FriendDetailScreen(
        friendId,
        groupId,
        memberName,
        memberAvatar,
        memberCode,
        memberType,
        memberRemark,
        isFriend,
        exitFriendChatOnDelete
    )
}
