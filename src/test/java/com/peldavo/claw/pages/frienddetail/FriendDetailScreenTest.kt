/*
 * Starts the mock backend, signs a phone number in and checks that user_zhangwei is already a
 * friend. It renders FriendDetailScreen for that id, lets it settle, clicks the delete action and
 * then the dialog's confirm button. Finally it polls the mock's friend list until the id is gone.
 */
package com.peldavo.claw.pages.frienddetail

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.peldavo.claw.ComponentActivityRegistered
import com.peldavo.claw.common.network.api.mock.MockApiService
import com.peldavo.claw.common.ui.theme.AppTheme
import com.peldavo.claw.pages.MockBackend
import com.peldavo.claw.pages.frienddetail.view.FriendDetailScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The friend's page with its view model on the mock backend. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FriendDetailScreenTest {
    @get:Rule(order = 0) val activity = ComponentActivityRegistered()
    @get:Rule(order = 1) val compose = createComposeRule()

    /** Deleting a friend (confirmed in the dialog) takes the friend out of the mock's friend list. */
    @Test
    fun deletingAFriendRemovesItFromTheFriendList() {
        MockBackend.start()
        val userId = MockBackend.signIn("13800000321")
        // A local function re-reads the list on each call, so the final await sees fresh data
        // every time.
        fun friendIds() = runBlocking { MockApiService.getFriends(userId) }.map { it.userId }
        assertTrue("user_zhangwei" in friendIds())
        compose.setContent { AppTheme { FriendDetailScreen("user_zhangwei") } }
        MockBackend.settle()
        // The first click opens the confirm dialog, and its 删除 button is the second click.
        compose.onNodeWithText("删除好友").performClick()
        compose.onNodeWithText("删除").performClick()
        MockBackend.await { "user_zhangwei" !in friendIds() }
    }
}
