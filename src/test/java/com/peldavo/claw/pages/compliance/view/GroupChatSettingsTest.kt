package com.peldavo.claw.pages.compliance.view

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.peldavo.claw.MainActivityTest
import com.peldavo.claw.common.network.api.mock.MockApiService
import com.peldavo.claw.common.network.im.push.IMPushClickRouteStore
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.model.ChatHistoryClearSync
import com.peldavo.claw.pages.MockBackend
import com.peldavo.claw.pages.conversationlist.model.GroupInfo
import com.peldavo.claw.windowTexts
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Through MainActivity: the owner's group chat, entered by a notification tap, and its settings. */
abstract class GroupChatSettingsTest : MainActivityTest() {
    /** Signs in, opens the user's first mock group by a push tap, then its settings by the chat's "···". */
    protected fun openGroupSettings(phone: String): GroupInfo {
        val group = runBlocking { MockApiService.getGroups(MockBackend.signIn(phone)) }.minBy { it.id }
        start(Intent().also { IMPushClickRouteStore.attachRoute(it, "pages/chat/${group.id}/group/${Uri.encode(group.name)}") })
        await { textViewShows("欢迎来到群聊") }
        compose.onNodeWithText("···").performClick()
        await { RouterManager.currentRoute().orEmpty().startsWith("pages/chat/settings") && "群管理员" in windowTexts() }
        return group
    }

    /** Whether a TextView of the activity (a message bubble's text) holds [text]. */
    protected fun textViewShows(text: String): Boolean {
        fun find(v: View): Boolean = v is TextView && v.text.toString() == text ||
            v is ViewGroup && (0 until v.childCount).any { find(v.getChildAt(it)) }
        var found = false
        scenario!!.onActivity { found = find(it.window.decorView) }
        return found
    }

    protected fun mockGroup(id: String) = runBlocking { MockApiService.getGroupInfo(AuthState.userId(), id) }
}

class GroupAvatarChangeTest : GroupChatSettingsTest() {
    /** 群头像 > 从相册选择: the picked image, cropped, is uploaded and becomes the group's avatar. */
    @Test
    fun aPickedImageBecomesTheGroupAvatar() {
        val group = openGroupSettings("13800002101")
        val picked = Uri.parse("content://media/external/images/1")
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        scenario!!.onActivity { shadowOf(it.contentResolver).registerInputStream(picked, ByteArrayInputStream(png.toByteArray())) }
        compose.onNodeWithText("群头像").performClick()
        compose.onNodeWithText("从相册选择").performClick()
        scenario!!.onActivity {
            shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        }
        // The crop runs off the main thread: give it real time too.
        await { Thread.sleep(5); mockGroup(group.id).avatarUrl.startsWith("https://mock-upload.example/avatar/") }
    }
}

class GroupAdminsEntryTest : GroupChatSettingsTest() {
    /** 群管理员 opens the group's admins page, where the owner makes a member an admin. */
    @Test
    fun theOwnerSetsAnAdminFromTheSettings() {
        val group = openGroupSettings("13800002102")
        val member = group.members.first { it.role == "member" }
        compose.onNodeWithText("群管理员").performClick()
        // The add entry is enabled once the members are loaded.
        await { RouterManager.currentRoute().orEmpty().startsWith("pages/group/admins") && clickAddAdmin() }
        compose.onNodeWithText(member.nickname).performClick()
        compose.onNodeWithText("确定").performClick()
        await { mockGroup(group.id).members.first { it.userId == member.userId }.role == "admin" }
    }

    /** Whether the picker is open; else clicks the add entry once more. */
    private fun clickAddAdmin(): Boolean =
        "已选 0/3" in windowTexts() || false.also { compose.onNodeWithText("添加管理员").performClick() }
}

class ChatClearHistoryTest : GroupChatSettingsTest() {
    /** 清空聊天记录 in the settings empties the chat behind them. */
    @Test
    fun clearingFromTheSettingsEmptiesTheOpenChat() {
        openGroupSettings("13800002103")
        compose.onNodeWithText("清空聊天记录").performClick()
        compose.onNodeWithText("确定").performClick()
        val pending = ChatHistoryClearSync.observePendingRequest()
        await { pending.value != null }
        RouterManager.back()
        // Back in the chat, which takes the clear (consumes it) and empties its list.
        await { RouterManager.currentRoute().orEmpty().startsWith("pages/chat/{conversationId}") && pending.value == null }
        repeat(20) { compose.mainClock.advanceTimeBy(50) }
        assertFalse(textViewShows("欢迎来到群聊"))
    }
}
