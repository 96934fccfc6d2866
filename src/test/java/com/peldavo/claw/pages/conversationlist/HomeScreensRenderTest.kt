/*
 * Renders the home tab, global search and in-chat search inside AppTheme, each in a session with a
 * fixed user id. Every test waits for a text that only the mock backend's data can supply, then
 * calls drawScreen, which writes the image and returns the texts on screen. The test then asserts
 * that the expected labels are among them.
 */
package com.peldavo.claw.pages.conversationlist

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.peldavo.claw.ComponentActivityRegistered
import com.peldavo.claw.common.ui.theme.AppTheme
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chatsearch.view.ChatSearchScreen
import com.peldavo.claw.pages.conversationlist.model.GuideOnboardingState
import com.peldavo.claw.pages.conversationlist.model.GuideOverlayStage
import com.peldavo.claw.pages.conversationlist.view.ConversationListScreen
import com.peldavo.claw.pages.conversationsearch.view.ConversationSearchScreen
import com.peldavo.claw.pages.conversationsearch.viewmodel.ConversationSearchViewModel
import com.peldavo.claw.pages.drawScreen
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Draws the home tab, global search and in-chat search on the mock backend to target/screens. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeScreensRenderTest {
    /**
     * Order 0 registers the activity before the compose rule uses it.
     */
    @get:Rule(order = 0) val activity = ComponentActivityRegistered()
    @get:Rule(order = 1) val compose = createComposeRule()

    /**
     * Gives up after 10 seconds; each poll advances the looper by 100 ms before it checks.
     */
    private fun awaitText(text: String) = compose.waitUntil(10_000) {
        // The mock backend's delays run on the paused main looper: advance it while waiting.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        // A substring match counts a node whose text only contains the target.
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun homeTabShowsTheMockConversationsTheGuideAndTheTabBar() {
        startHomeSession("u_render_home")
        compose.setContent {
            AppTheme {
                // The guide state is passed in directly as DEPLOYED and collapsed, so that it
                // shows in its collapsed form.
                ConversationListScreen(guideOnboardingState = GuideOnboardingState(stage = GuideOverlayStage.DEPLOYED, expanded = false))
            }
        }
        // Waiting for a group name keeps the image from showing the list before it has loaded.
        awaitText("技术同步群")
        val texts = compose.drawScreen("conversation-list.png")
        // The collected texts become the failure message, showing what was on screen.
        assertTrue(texts.toString(), texts.containsAll(listOf("产品讨论组", "系统通知", "✨", "通讯录")))
    }

    @Test
    fun globalSearchShowsChatsAndContacts() {
        startHomeSession("u_render_search")
        val vm = ConversationSearchViewModel()
        compose.setContent { AppTheme { ConversationSearchScreen(viewModel = vm) } }
        // runOnIdle sets the keyword and starts the search after the first composition has
        // settled.
        compose.runOnIdle { vm.updateKeyword("群"); vm.search() }
        awaitText("技术同步群")
        val texts = compose.drawScreen("conversation-search.png")
        assertTrue(texts.toString(), texts.containsAll(listOf("会话", "产品讨论组")))
    }

    @Test
    fun inChatSearchListsTheConversationsMessages() {
        startHomeSession("u_render_chat")
        // Built from the last four characters of the user id: "u_render_chat" gives
        // group_demo_chat_2.
        val groupId = "group_demo_${AuthState.userId().takeLast(4)}_2"
        compose.setContent { AppTheme { ChatSearchScreen(conversationId = groupId, conversationType = "group") } }
        // A message text appears only after the group's history has loaded.
        awaitText("站会纪要")
        val texts = compose.drawScreen("chat-search.png")
        assertTrue(texts.toString(), texts.contains("查找聊天记录"))
    }
}
