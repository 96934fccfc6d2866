package com.peldavo.claw.pages.chat.view

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.click
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.peldavo.claw.pages.conversationlist.model.GroupInfo
import com.peldavo.claw.pages.compliance.view.REPORT_CHAT_EVIDENCE_PICK_MODE
import com.peldavo.claw.pages.compliance.view.ReportChatEvidenceSelectionResult
import com.peldavo.claw.pages.compliance.view.ReportChatEvidenceSelectionStore
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The chat page on a group chat of the mock backend: its history renders through the message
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

    /** The group chat on the screen in [mode]; [check] runs once [ready] holds (the mock answers after delays on the main thread). */
    private fun groupChat(
        mode: String = "",
        ready: (ChatViewModel) -> Boolean = { vm -> vm.state.messages.any { it.content == "欢迎来到群聊" } },
        check: (GroupInfo, ChatViewModel) -> Unit,
    ) {
        val group = runBlocking { MockApiService.getGroups(userId) }.minBy { it.id }
        // Owned by a store cleared at the end, as a destination's view model is when the chat closes.
        val store = ViewModelStore()
        val vm = ViewModelProvider.create(store)[ChatViewModel::class.java]
        try {
            compose.setContent { AppTheme { ChatScreen(group.id, "group", group.name, "", mode, vm) } }
            repeat(100) {
                if (ready(vm)) return@repeat
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }
            compose.waitForIdle()
            check(group, vm)
        } finally {
            store.clear()
        }
    }

    @Test
    fun aGroupChatShowsItsHistory() = groupChat { group, vm ->
        assertTrue(vm.state.messages.any { it.content == "欢迎来到群聊" })
        compose.activity.drawScreen("chat.png")
        compose.onNodeWithText(group.name).assertExists()
    }

    /** "@" in a group's input offers its members; picking one puts "@name " in the text. */
    @Test
    fun typingAtOffersTheMembersAndAPickInsertsTheMention() = groupChat(ready = { it.mentionMembers.isNotEmpty() }) { _, vm ->
        val member = vm.mentionMembers.first { !it.isAll }
        compose.onNode(hasSetTextAction()).performTextInput("@")
        compose.onNodeWithText(member.displayName).performClick()
        compose.waitForIdle()
        assertEquals("@${member.displayName} ", vm.state.inputText)
    }

    /** The chat opened from the report's evidence step selects messages and hands their ids back. */
    @Test
    fun evidenceModeHandsTheSelectedMessagesToTheReport() = groupChat(REPORT_CHAT_EVIDENCE_PICK_MODE) { group, vm ->
        compose.onRoot().performTouchInput { click(messageAt("欢迎来到群聊").center) }
        compose.onNodeWithText("确定").performClick()
        val id = vm.state.messages.first { it.content == "欢迎来到群聊" }.id
        assertEquals(setOf(id), ReportChatEvidenceSelectionStore.observe().value?.selectedMessageIds)
        ReportChatEvidenceSelectionStore.consume(group.id)
    }

    /** Reporting the messages picked in multi-select leaves them pending as the report's chat evidence and ends selecting. */
    @Test
    fun reportingSelectedMessagesHandsThemToTheReportFlow() = groupChat() { group, vm ->
        compose.onRoot().performTouchInput { longClick(messageAt("欢迎来到群聊").centerLeft - Offset(4f, 0f)) }
        compose.onNodeWithText("多选").performClick()
        compose.onNodeWithText("投诉").performClick()
        val id = vm.state.messages.first { it.content == "欢迎来到群聊" }.id
        assertEquals(ReportChatEvidenceSelectionResult(group.id, setOf(id), 0), ReportChatEvidenceSelectionStore.observe().value?.copy(updatedAt = 0))
        compose.onNodeWithText("投诉").assertDoesNotExist()
        ReportChatEvidenceSelectionStore.consume(group.id)
    }

    /** A document provider holding one 1536-byte file. */
    class Files : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.SIZE)).apply { addRow(arrayOf(1536L)) }
        override fun getType(uri: Uri) = "application/pdf"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /** A file picked through the input's file entry is sent with its size, which its bubble shows. */
    @Test
    fun aPickedFileIsSentWithItsSize() = groupChat { _, _ ->
        Robolectric.setupContentProvider(Files::class.java, "claw.test.files")
        compose.onNodeWithText("文件").performClick()
        val picker = shadowOf(compose.activity).nextStartedActivityForResult.intent
        shadowOf(compose.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.parse("content://claw.test.files/report.pdf")))
        compose.onNodeWithText("发送").performClick()
        compose.onNodeWithText("1.5KB").assertExists()
    }

    /** Where a message bubble's text (a TextView, which keeps its own long press) lies, in the chat's coordinates. */
    private fun messageAt(text: String): Rect {
        fun find(v: View): TextView? = if (v is TextView && v.text.toString() == text) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val view = find(compose.activity.window.decorView)!!
        val at = IntArray(2).also(view::getLocationInWindow)
        val root = IntArray(2).also(compose.activity.findViewById<View>(android.R.id.content)!!::getLocationInWindow)
        return Rect(Offset(at[0] - root[0] + 0f, at[1] - root[1] + 0f), Size(view.width + 0f, view.height + 0f))
    }
}
