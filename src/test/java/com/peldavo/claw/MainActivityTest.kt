package com.peldavo.claw

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.peldavo.claw.common.network.im.push.IMPushClickRouteStore
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.MockBackend
import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.stubs.UpdateStandInServer
import java.io.File
import java.net.URL
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Through MainActivity: the start, login, a group-invite link, a push tap (at the start and while
 * running), the chat's team artifacts, a chat send and the scanner on a device's start. One class a test: each start is
 * a fresh process (a fresh JVM per test class), as the app's singletons expect.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before
    fun setUp() = MockBackend.start()

    /** Runs the app's frames (the rule's clock) and its main looper until [done] holds. */
    protected fun await(done: () -> Boolean) = MockBackend.await {
        compose.mainClock.advanceTimeBy(50)
        done()
    }

    protected var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() {
        scenario?.close()
    }

    protected fun start(intent: Intent = Intent()) {
        scenario = ActivityScenario.launch(intent.setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java))
    }
}

class FreshStartTest : MainActivityTest() {
    @Test
    fun aFreshInstallStartsOnLogin() {
        start()
        await { RouterManager.currentRoute() == "pages/login" }
        compose.onNodeWithText("获取验证码").assertExists()
        drawScreen("main-start.png")
    }

}

class MockCodeLoginTest : MainActivityTest() {
    @Test
    fun theMockCodeLogsIn() {
        start()
        await { RouterManager.currentRoute() == "pages/login" }
        compose.onNode(hasSetTextAction()).performTextInput("13800007777")
        compose.onNodeWithText("获取验证码").performClick()
        compose.onNodeWithText("同意并继续").performClick()
        await { RouterManager.currentRoute().orEmpty().startsWith("pages/login/verify") }
        compose.onNode(hasSetTextAction()).performTextInput("000000")
        // A new user goes on to the new main agent's chat.
        await { AuthState.hasSession() }
        assertEquals("user_13800007777", AuthState.userId())
    }
}

class GroupInviteLinkTest : MainActivityTest() {
    @Test
    fun aGroupInviteLinkShowsItsDialogOnHomeAfterLogin() {
        MockBackend.signIn("13800006666")
        start(Intent(Intent.ACTION_VIEW, Uri.parse("uniclaw://group-invite?ref=u2&groupId=g2")))
        await { RouterManager.currentRoute() == "pages/conversationlist" && "邀请你加入群聊" in windowTexts() }
        drawScreen("main-home-invite.png")
    }
}

class PushTapTest : MainActivityTest() {
    @Test
    fun aPushTapOpensItsChat() {
        MockBackend.signIn("13800008888")
        val tap = Intent()
        IMPushClickRouteStore.attachRoute(tap, "pages/chat/g1/group/Team?rawConversationId=GROUPg1")
        start(tap)
        await { RouterManager.currentRoute().orEmpty().startsWith("pages/chat/{conversationId}") }
    }
}

class PushTapWhileRunningTest : MainActivityTest() {
    /** A tap while the app runs comes as a new intent and opens its page once: one back press leaves it. */
    @Test
    fun aPushTapWhileRunningOpensItsPageOnce() {
        MockBackend.signIn("13800008899")
        start()
        await { RouterManager.currentRoute() == "pages/conversationlist" }
        // The activity's own intent with the route, as a notification's launch intent comes (its extras kept: the
        // scenario knows its activity by them).
        scenario!!.onActivity {
            val tap = Intent(it.intent).also { tap -> IMPushClickRouteStore.attachRoute(tap, "pages/system/report-result/n1") }
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, tap)
        }
        await { RouterManager.currentRoute().orEmpty().startsWith("pages/system/report-result") }
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        await { RouterManager.currentRoute() == "pages/conversationlist" }
    }
}

class ChatTeamArtifactsEntryTest : MainActivityTest() {
    /** The chat's top bar opens the conversation's team artifacts. */
    @Test
    fun theChatTopBarOpensItsTeamArtifacts() {
        MockBackend.signIn("13800008888")
        start(Intent().also { IMPushClickRouteStore.attachRoute(it, "pages/chat/g1/group/Team?rawConversationId=GROUPg1") })
        await { RouterManager.currentRoute().orEmpty().startsWith("pages/chat/{conversationId}") }
        compose.onNodeWithText("团队产物").performClick()
        await { RouterManager.currentRoute().orEmpty().startsWith("pages/chat/team-artifacts/{conversationId}") }
    }
}

class HomeUpdateCardTest : MainActivityTest() {
    /** Home checks for an update; the update server offering a newer optional version shows the bottom card. */
    @Test
    fun homeShowsTheOptionalUpdateCard() {
        val folder = Files.createTempDirectory("update").toFile()
        File(folder, URL(AppConfig.updateManifestUrl).path).apply { parentFile!!.mkdirs() }.writeText(
            """{"current_version":"99.0.0","file_url":"${AppConfig.updateManifestUrl}.apk","file_md5":"${"0".repeat(32)}","upgrade_content":"修复问题","force_update":0}"""
        )
        val server = UpdateStandInServer(folder, URL(AppConfig.updateManifestUrl).port).start()
        try {
            MockBackend.signIn("13800005555")
            start()
            await { RouterManager.currentRoute() == "pages/conversationlist" && "修复问题" in windowTexts() }
            compose.onNodeWithText("立即更新").assertExists()
            compose.onNodeWithText("版本更新").assertExists()
        } finally {
            server.stop()
        }
    }
}

class DeviceStartTest : MainActivityTest() {
    /** As on a device, the start has a connected network and the manifest's providers started (ML Kit's too). */
    @Test
    fun aChatSendGoesOutAndTheScannerOpens() {
        MockBackend.signIn("13800005555")
        start(Intent().also { IMPushClickRouteStore.attachRoute(it, "pages/chat/group_demo_5555_1/group/产品讨论组") })
        await { RouterManager.currentRoute().orEmpty().startsWith("pages/chat/{conversationId}") }
        compose.onNode(hasSetTextAction()).performTextInput("你好")
        compose.onNodeWithText("发送").performClick()
        await { Thread.sleep(5); "张伟 收到：你好" in windowTexts() } // the mock's group replies after a second of real time
        RouterManager.navigate("pages/friend/scan")
        await { RouterManager.currentRoute().orEmpty().startsWith("pages/friend/scan") && "我的二维码" in windowTexts() }
    }
}
