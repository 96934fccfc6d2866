/*
 * Renders UniClawShareSheet in Compose and clicks its options by their visible labels, then checks
 * the clipboard, the latest toast and how many times onDismiss ran. Copy trims the URL, puts it on
 * the clipboard, shows a toast and dismisses the sheet. A WeChat option without the app installed
 * shows a toast and keeps the sheet open. A blank URL is refused with a toast before any WeChat or
 * copy action and leaves the clipboard empty.
 */
package com.peldavo.claw.common.share

import android.app.Application
import android.content.ClipboardManager
import android.widget.TextView
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.peldavo.claw.ComponentActivityRegistered
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The share sheet copies the link, and its WeChat options go through the WeChat OpenSDK. */
@RunWith(RobolectricTestRunner::class)
class UniClawShareSheetTest {
    /**
     * The rule that registers ComponentActivity runs first (order 0 before 1), because
     * createComposeRule launches that activity.
     */
    @get:Rule(order = 0) val activity = ComponentActivityRegistered()
    @get:Rule(order = 1) val compose = createComposeRule()

    private val clipboard = ApplicationProvider.getApplicationContext<Application>()
        .getSystemService(ClipboardManager::class.java)!!
    /**
     * Counts onDismiss calls; a new test instance starts the count at 0.
     */
    private var dismissed = 0

    private fun showSheet(url: String) = compose.setContent {
        UniClawShareSheet(
            payload = UniClawSharePayload(title = "邀请你加入 Claw", description = "一起来聊天", webpageUrl = url),
            onDismiss = { dismissed++ },
        )
    }

    /**
     * Returns the text of the latest toast's TextView, or null when there was no toast or its view
     * is not a TextView.
     */
    private fun lastToast() = (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString()

    @Test
    fun copyPutsTheTrimmedLinkOnTheClipboardAndCloses() {
        showSheet("  https://claw.test/invite?code=42 ")
        compose.onNodeWithText("复制链接").performClick()
        assertEquals("https://claw.test/invite?code=42", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("复制成功", lastToast())
        assertEquals(1, dismissed)
    }

    @Test
    fun weChatWithoutTheAppSaysSoAndStaysOpen() {
        showSheet("https://claw.test/invite?code=42")
        compose.onNodeWithText("微信好友").performClick()
        assertEquals("未安装微信", lastToast())
        assertEquals(0, dismissed)
    }

    @Test
    fun blankLinkIsRefusedBeforeWeChatAndCopy() {
        showSheet("   ")
        compose.onNodeWithText("朋友圈").performClick()
        assertEquals("分享链接无效", lastToast())
        compose.onNodeWithText("复制链接").performClick()
        assertNull(clipboard.primaryClip)
        assertEquals(0, dismissed)
    }
}
