/*
 * Drives the real MainActivity from MainActivityTest to the profile tab and on through the
 * nickname, user ID and QR code pages. Routes are checked through RouterManager, and visible texts
 * through windowTexts. ProfileTabTest is abstract and holds the shared steps, and each concrete
 * subclass holds one test. openProfileTab signs in, marks the guide done and starts the activity.
 * It then waits until the profile route shows the user's ID.
 */
package com.peldavo.claw.pages.profile

import android.content.ClipboardManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.peldavo.claw.MainActivityTest
import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.MockBackend
import com.peldavo.claw.windowTexts
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Nickname, user ID, my QR code through MainActivity, each from the profile tab. One class a test (a fresh process each):
 * a changed nickname is published to the home list, whose collector throws on the first commit's blank id prefixes.
 */
abstract class ProfileTabTest : MainActivityTest() {
    /**
     * Sign-in and the guide flag come before start(), so the activity opens already logged in.
     * Returns the id from signIn, which the tab must show.
     */
    protected fun openProfileTab(phone: String): String {
        val userId = MockBackend.signIn(phone)
        AuthState.saveGuideCompleted(true) // home opens no new-user guide
        start()
        await { RouterManager.currentRoute() == "pages/conversationlist" }
        // Taps the bottom tab and waits until both the route and the ID line are shown.
        compose.onNodeWithText("我的").performClick()
        await { RouterManager.currentRoute() == "pages/profile" && "ID：$userId" in windowTexts() }
        return userId
    }

    /**
     * Clears the single editable field first, so each call replaces the text rather than appending
     * to it.
     */
    protected fun type(text: String) = compose.onNode(hasSetTextAction()).run { performTextClearance(); performTextInput(text) }
}

class ProfileSettingsEntriesTest : ProfileTabTest() {
    @Test
    fun nicknameAndUserIdAreChangedInProfileSettings() {
        MockBackend.signIn("13800002301") // its ID is taken
        val userId = openProfileTab("13800002302")
        compose.onNodeWithText("ID：$userId").performClick()
        await { RouterManager.currentRoute() == "pages/profile/settings" && userId in windowTexts() }
        compose.onNodeWithText("昵称").performClick()
        await { RouterManager.currentRoute() == "pages/profile/edit-nickname" && "保存" in windowTexts() }
        // A blank nickname must leave Save disabled.
        type(" ")
        compose.onNodeWithText("保存").assertIsNotEnabled()
        type("小龙虾23")
        compose.onNodeWithText("保存").performClick()
        await { RouterManager.currentRoute() == "pages/profile/settings" && "小龙虾23" in windowTexts() }
        // Confirms the nickname was saved on the backend, not only shown on screen.
        assertEquals("小龙虾23", runBlocking { ApiProvider.apiService.getProfile(userId) }.nickname)

        compose.onNodeWithText("用户 ID").performClick()
        // The remaining-changes counter starts at 4 and must read 3 after one change.
        await { "剩余修改次数：4" in windowTexts() }
        // Two characters is shorter than the four the format allows.
        type("ab")
        await { "ID 需为 4-20 位字母、数字或下划线" in windowTexts() }
        // This is the ID of the account signed in at the start of the test.
        type("user_13800002301")
        await { "该 ID 已被占用" in windowTexts() }
        type("claw_2302")
        await { "该 ID 可以使用" in windowTexts() }
        compose.onNodeWithText("保存").performClick()
        await { RouterManager.currentRoute() == "pages/profile/settings" && "claw_2302" in windowTexts() }
        compose.onNodeWithText("用户 ID").performClick()
        await { "剩余修改次数：3" in windowTexts() }
        // Going back twice returns to the profile tab, which must show both the new nickname and
        // the new ID.
        compose.onNodeWithContentDescription("返回").performClick()
        await { RouterManager.currentRoute() == "pages/profile/settings" }
        compose.onNodeWithContentDescription("返回").performClick()
        await { RouterManager.currentRoute() == "pages/profile" && "小龙虾23" in windowTexts() && "ID：claw_2302" in windowTexts() }
    }
}

class MyQrCodeTest : ProfileTabTest() {
    @Test
    fun myQrCodeShowsNameAndIdAndCopiesTheId() {
        val userId = openProfileTab("13800002303")
        val name = runBlocking { ApiProvider.apiService.getProfile(userId) }.nickname
        compose.onNodeWithContentDescription("我的二维码").performClick()
        // The QR route may carry arguments, hence startsWith; the page must show the nickname and
        // ID read from the API.
        await { RouterManager.currentRoute().orEmpty().startsWith("pages/profile/qr") && name in windowTexts() && "ID：$userId" in windowTexts() }
        compose.onNodeWithText("复制").performClick()
        // Reads the app's system clipboard; its first item must be the bare user id, without the
        // label.
        val clipboard = ApplicationProvider.getApplicationContext<android.app.Application>().getSystemService(ClipboardManager::class.java)!!
        assertEquals(userId, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }
}
