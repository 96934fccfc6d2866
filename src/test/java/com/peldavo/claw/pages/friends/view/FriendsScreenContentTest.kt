/*
 * Renders FriendsScreenContent inside a NavHost bound to RouterManager, with a lobster friend
 * still being created, a human friend with a remark, and one pending friend request. One test
 * captures the screen and checks its texts. The other clicks a friend row and each entry in turn,
 * reading route and arguments from the back stack and popping back before the next click.
 */
package com.peldavo.claw.pages.friends.view

import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.peldavo.claw.ComponentActivityRegistered
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.theme.AppTheme
import com.peldavo.claw.pages.drawScreen
import com.peldavo.claw.pages.friends.model.Friend
import com.peldavo.claw.pages.tasks.model.TodoItem
import com.peldavo.claw.pages.tasks.model.TodoStatus
import com.peldavo.claw.pages.tasks.model.TodoType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The contacts page (pages/contacts, pages/friends) body: entries, friend rows, and where they lead. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FriendsScreenContentTest {
    @get:Rule(order = 0) val activity = ComponentActivityRegistered()
    @get:Rule(order = 1) val compose = createComposeRule()

    /**
     * The lobster row is shown by its status as 创建中. The remark 阿丽 is the text clicked and is
     * passed on as memberName.
     */
    private val friends = listOf(
        Friend(id = "lobster_9", userId = "lobster_9", nickname = "小虾", avatar = "", userType = "lobster", lobsterStatus = "creating"),
        Friend(id = "f1", userId = "user_13800000001", userCode = "alice", nickname = "Alice", avatar = "", remark = "阿丽"),
    )
    private val request = TodoItem(
        id = "todo_1", title = "好友请求", content = "", type = TodoType.FRIEND_REQUEST,
        status = TodoStatus.PENDING, userId = "me", relatedId = "user_2", relatedUserId = "user_2",
    )

    /**
     * Assigned inside setContent, so it is usable only after showContacts has run.
     */
    private lateinit var nav: NavHostController

    /** The contacts page inside a NavHost holding the routes MainActivity registers for its targets. */
    private fun showContacts() {
        compose.setContent {
            nav = rememberNavController()
            RouterManager.bind(nav)
            AppTheme {
                NavHost(nav, startDestination = "pages/contacts") {
                    composable("pages/contacts") { FriendsScreenContent(true, friends, listOf(request)) }
                    composable("pages/contacts/new-friends") { Text("new-friends") }
                    // Each pattern, query arguments included, has to match the route the screen
                    // builds, or the navigation cannot resolve.
                    composable("pages/contacts/group-chats?showTeamWorkPanel={showTeamWorkPanel}&focusGroupId={focusGroupId}&focusGroupName={focusGroupName}") { Text("group-chats") }
                    composable("pages/friend/add?keyword={keyword}&source={source}") { Text("friend-add") }
                    composable(
                        "pages/friend/detail/{friendId}?groupId={groupId}&memberName={memberName}&memberAvatar={memberAvatar}" +
                            "&memberCode={memberCode}&memberType={memberType}&memberRemark={memberRemark}&isFriend={isFriend}" +
                            "&exitFriendChatOnDelete={exitFriendChatOnDelete}"
                    ) { Text("friend-detail") }
                }
            }
        }
    }

    @Test
    fun entriesAndFriendRowsRender() {
        showContacts()
        // drawScreen writes contacts.png and returns the window texts. 我的好友（2） counts both
        // friends, the lobster included.
        val texts = compose.drawScreen("contacts.png")
        assertTrue(texts.toString(), texts.containsAll(listOf("通讯录", "新的朋友", "1", "群聊", "我的好友（2）", "阿丽", "小虾", "创建中")))
    }

    @Test
    fun rowsAndEntriesOpenTheRegisteredRoutes() {
        showContacts()
        compose.onNodeWithText("阿丽").performClick()
        compose.waitForIdle()
        val detail = nav.currentBackStackEntry!!
        assertTrue(detail.destination.route!!.startsWith("pages/friend/detail/{friendId}"))
        // friendId carries userId, not id, which differ for this friend (f1 and user_13800000001).
        assertEquals("user_13800000001", detail.arguments?.getString("friendId"))
        assertEquals("阿丽", detail.arguments?.getString("memberName"))
        assertEquals("alice", detail.arguments?.getString("memberCode"))
        assertEquals("true", detail.arguments?.getString("isFriend"))

        // popBackStack runs on the UI thread, and each pop returns to pages/contacts before the
        // next entry is clicked.
        compose.runOnUiThread { nav.popBackStack() }
        compose.onNodeWithText("新的朋友").performClick()
        compose.waitForIdle()
        assertEquals("pages/contacts/new-friends", nav.currentBackStackEntry?.destination?.route)

        compose.runOnUiThread { nav.popBackStack() }
        compose.onNodeWithText("群聊").performClick()
        compose.waitForIdle()
        assertTrue(nav.currentBackStackEntry?.destination?.route!!.startsWith("pages/contacts/group-chats"))

        compose.runOnUiThread { nav.popBackStack() }
        // The add button is found by its content description rather than by text.
        compose.onNodeWithContentDescription("添加朋友").performClick()
        compose.waitForIdle()
        assertTrue(nav.currentBackStackEntry?.destination?.route!!.startsWith("pages/friend/add"))
    }
}
