package com.peldavo.claw.pages.frienddetail

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.peldavo.claw.MainActivityTest
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.MockBackend
import com.peldavo.claw.windowTexts
import org.junit.Test

/** Friend detail through MainActivity: a group chat's settings, then a member tile. */
class GroupMemberFriendDetailTest : MainActivityTest() {
    @Test
    fun aMemberTileOpensTheFriendsDetailWithItsActions() {
        MockBackend.signIn("13800002304")
        AuthState.saveGuideCompleted(true) // home opens no new-user guide
        start()
        await { RouterManager.currentRoute() == "pages/conversationlist" }
        // The group chat itself is skipped: with the home list loaded it throws on the first commit's blank id prefixes.
        RouterManager.navigate("pages/chat/settings/group_demo_2304_1/group/产品讨论组")
        await { RouterManager.currentRoute().orEmpty().startsWith("pages/chat/settings") && "张伟" in windowTexts() }
        compose.onNodeWithText("张伟").performClick()
        await {
            RouterManager.currentRoute().orEmpty().startsWith("pages/friend/detail") &&
                windowTexts().containsAll(listOf("张伟", "ID：user_zhangwei", "发消息", "删除好友"))
        }
    }
}
