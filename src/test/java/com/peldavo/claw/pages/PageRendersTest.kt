/*
 * Renders each profile-area page in AppTheme against the mock backend, each signed in as its own
 * account. render signs in, sets the content, and lets MockBackend.settle run the main looper
 * until view-model requests and mock delays finish. It then checks one expected text and writes a
 * PNG through drawScreen. The phone-rebind test walks the two-step code flow and waits until the
 * mock profile holds the new number, and chatSettings opens the first mock group of the signed-in
 * user.
 */
package com.peldavo.claw.pages

import androidx.compose.runtime.Composable
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.peldavo.claw.common.network.api.mock.MockApiService
import com.peldavo.claw.pages.compliance.view.ChatSettingsScreen
import kotlinx.coroutines.runBlocking
import com.peldavo.claw.ComponentActivityRegistered
import com.peldavo.claw.pages.profile.view.ProfileScreen
import com.peldavo.claw.common.ui.theme.AppTheme
import com.peldavo.claw.pages.compliance.view.SystemNotificationsScreen
import com.peldavo.claw.pages.profilesettings.view.BindPhoneScreen
import com.peldavo.claw.pages.profilesettings.view.ProfileSettingsScreen
import com.peldavo.claw.pages.recharge.view.RechargeScreen
import com.peldavo.claw.pages.settings.view.InviteUsersScreen
import com.peldavo.claw.pages.settings.view.SettingsScreen
import com.peldavo.claw.pages.settings.view.UserFeedbackScreen
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Draws each page of the profile area once, signed in against the mock backend; the phone page's rebind. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PageRendersTest {
    /**
     * Outer rule, set up before the compose rule.
     */
    @get:Rule(order = 0) val activity = ComponentActivityRegistered()
    @get:Rule(order = 1) val compose = createComposeRule()

    /**
     * Re-initialises preferences, strings, environment and config, clears AuthState and fakes
     * device state before each test.
     */
    @Before
    fun start() = MockBackend.start()

    private fun render(name: String, phone: String, expected: String, page: @Composable () -> Unit) {
        // An empty phone skips sign-in, for callers that have already signed in.
        if (phone.isNotEmpty()) MockBackend.signIn(phone)
        compose.setContent { AppTheme { page() } }
        MockBackend.settle()
        compose.waitForIdle()
        // A substring match, so the expected text may be part of a longer label.
        compose.onNodeWithText(expected, substring = true).assertExists()
        compose.drawScreen("$name.png")
    }

    @Test fun profileTab() = render("profile", "13800000145", "Token 用量") { ProfileScreen() }
    @Test fun settings() = render("settings", "13800000201", "检查更新") { SettingsScreen() }
    @Test fun profileSettings() = render("profile-settings", "13800000202", "注销账号") { ProfileSettingsScreen() }
    @Test fun recharge() = render("recharge", "13800000203", "每日趋势") { RechargeScreen() }
    @Test fun notifications() = render("notifications", "13800000204", "举报结果通知") { SystemNotificationsScreen() }
    @Test fun bindPhone() = render("bind-phone", "j200@claw.test", "发送验证码") { BindPhoneScreen(fromLogin = true) }
    @Test fun feedback() = render("feedback", "13800000206", "问题反馈") { UserFeedbackScreen() }
    @Test fun invite() = render("invite", "13800000207", "我的邀请链接") { InviteUsersScreen() }

    /** Changing the bound phone: the old number's code, then the new number gets its code and is bound. */
    @Test
    fun bindPhoneChangesTheNumberAfterTheOldOneIsVerified() {
        val userId = MockBackend.signIn("j322@claw.test")
        // Binding a number on the mock first makes the page open on an already bound phone.
        runBlocking { MockApiService.bindPhone(userId, "13800000322", "000000") }
        compose.setContent { AppTheme { BindPhoneScreen(fromLogin = false) } }
        MockBackend.settle()
        compose.onNodeWithText("验证当前手机号").performClick()
        MockBackend.settle()
        // onNode fails unless exactly one node matches, so each step must show a single text
        // field; the mock accepts the code 000000.
        compose.onNode(hasSetTextAction()).performTextInput("000000")
        MockBackend.settle()
        compose.onNode(hasSetTextAction()).performTextInput("13900000322")
        compose.onNodeWithText("发送验证码").performClick()
        MockBackend.settle()
        compose.onNode(hasSetTextAction()).performTextInput("000000")
        // The last code entry triggers the bind; await polls the mock profile rather than the UI.
        MockBackend.await { runBlocking { MockApiService.getProfile(userId) }.phone == "13900000322" }
    }

    /** A group's settings open on its name and rows. */
    @Test
    fun chatSettings() {
        // signIn returns the user id used to fetch that user's groups; first() throws if the mock
        // has none.
        val group = runBlocking { MockApiService.getGroups(MockBackend.signIn("13800000122")) }.first()
        // The phone is empty because sign-in already happened above; the group's name is the
        // expected text.
        render("chat-settings", "", group.name) {
            ChatSettingsScreen(group.id, "group", group.name, group.id, isPinned = false, isMuted = false, peerAvatar = "")
        }
    }
}
