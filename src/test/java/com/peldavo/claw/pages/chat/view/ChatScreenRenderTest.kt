package com.peldavo.claw.pages.chat.view

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.peldavo.claw.ComponentActivityRegistered
import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.common.network.api.mock.MockApiService
import com.peldavo.claw.common.ui.theme.AppTheme
import com.peldavo.claw.drawScreen
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.viewmodel.ChatViewModel
import com.peldavo.claw.common.app.AppEnv
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.storage.PreferenceManager
import kotlinx.coroutines.runBlocking
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The chat page (J13) on a group chat of the mock backend: its history renders through the message
 * rows. Group chat because binding an agent (LOBSTER) chat throws in ConversationUiSync's peer-id
 * normalizer, whose prefixes are blank literals in the first commit.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatScreenRenderTest {
    private val userId = "user_chatview${java.util.UUID.randomUUID().toString().take(6)}"
    @get:Rule(order = 0) val activity = ComponentActivityRegistered()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    @Before
    fun setUp() {
        val app: Application = RuntimeEnvironment.getApplication()
        PreferenceManager.init(app)
        L10n.init(app)
        AppEnv.init(app)
        AppConfig.init()
        AppConfig.isMockMode = true
        AuthState.saveSession("token-$userId", userId)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @Test
    fun aGroupChatShowsItsHistory() {
        val group = runBlocking { MockApiService.getGroups(userId) }.minBy { it.id }
        // Owned by a store cleared at the end, as a destination's view model is when the chat closes.
        val store = ViewModelStore()
        val vm = ViewModelProvider.create(store)[ChatViewModel::class.java]
        try {
        compose.setContent { AppTheme { ChatScreen(group.id, "group", group.name, "", "", vm) } }
        // The mock answers after delays on the main thread: run its clock until the history is in.
        repeat(100) {
            if (vm.state.messages.any { it.content == "欢迎来到群聊" }) return@repeat
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        compose.waitForIdle()
        assertTrue(vm.state.messages.any { it.content == "欢迎来到群聊" })
        compose.activity.drawScreen("chat.png")
        compose.onNodeWithText(group.name).assertExists()
        } finally {
            store.clear()
        }
    }
}
