/*
 * Renders two shared kit composables, a danger notice dialog and a share sheet, in the app theme
 * over a page background. It then captures every window into a PNG under target/screens and checks
 * that the expected labels are among the semantics texts. capture reads the window manager's
 * private view list by reflection, because a dialog or sheet lives in a window of its own, apart
 * from the compose host. It walks each window's views for compose roots to gather their texts, and
 * draws each window centred on a bitmap sized to the first one.
 */
package com.peldavo.claw.common.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createComposeRule
import com.peldavo.claw.ComponentActivityRegistered
import com.peldavo.claw.common.share.UniClawShareSheet
import com.peldavo.claw.common.share.UniClawSharePayload
import com.peldavo.claw.common.ui.theme.AppTheme
import com.peldavo.claw.common.ui.theme.uniclawPageBackground
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Draws a notice dialog and the share sheet, with every window, to target/screens. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KitRenderTest {
    /**
     * Order 0 makes this the outer rule, so it is set up before the compose rule and torn down
     * after it.
     */
    @get:Rule(order = 0) val activity = ComponentActivityRegistered()
    @get:Rule(order = 1) val compose = createComposeRule()

    @Test
    fun noticeDialogRenders() {
        compose.setContent {
            AppTheme {
                // The full-size Box is the backdrop in the host window; the dialog itself draws in
                // a separate window that capture composites on top.
                Box(Modifier.fillMaxSize().uniclawPageBackground())
                UniClawDangerNoticeDialog(
                    title = "删除好友",
                    message = "删除后将同时删除与该好友的聊天记录",
                    confirmText = "删除",
                    onConfirm = {},
                    dismissText = "取消",
                    onDismissClick = {},
                )
            }
        }
        val texts = capture("notice-dialog.png")
        // containsAll ignores order and extra entries, so the message line need not be listed; the
        // whole list is the failure message, showing what was actually found.
        assertTrue(texts.toString(), texts.containsAll(listOf("删除好友", "删除", "取消")))
    }

    @Test
    fun shareSheetRenders() {
        compose.setContent {
            AppTheme {
                Box(Modifier.fillMaxSize().uniclawPageBackground())
                UniClawShareSheet(payload = UniClawSharePayload("Claw", "", "https://claw.test/i/42"), onDismiss = {})
            }
        }
        val texts = capture("share-sheet.png")
        assertTrue(texts.toString(), texts.containsAll(listOf("分享给好友", "微信好友", "朋友圈", "复制链接")))
    }

    /** Composites every window (a dialog is its own window) into one PNG; returns the texts drawn. */
    private fun capture(name: String): List<String> {
        compose.waitForIdle()
        // WindowManagerGlobal is a hidden platform class, so it is reached by reflection;
        // getInstance is static, hence invoke(null).
        val wmg = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        // mViews holds the root view of each added window; filterIsInstance drops any entry that
        // is not a View.
        val views = (wmg.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(wmg) as List<*>)
            .filterIsInstance<View>()
        // The bitmap takes its size from the first window in the list, and every other window is
        // placed relative to it.
        val root = views.first()
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val texts = mutableListOf<String>()
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.children.forEach(::collect)
        }
        fun walk(v: View) {
            // Each compose host implements ViewRootForTest; the unmerged tree keeps every Text
            // node separate, so labels inside a button are collected one by one.
            if (v is ViewRootForTest) collect(v.semanticsOwner.unmergedRootSemanticsNode)
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        for (v in views) {
            walk(v)
            // Robolectric does not place secondary windows: centre them like the window manager.
            canvas.save()
            // Centring example: a 1080x1920 root and a 900x600 dialog give an offset of (90, 660);
            // the root itself gets (0, 0).
            canvas.translate((root.width - v.width) / 2f, (root.height - v.height) / 2f)
            v.draw(canvas)
            // Restoring drops this window's translation, so the next window is placed from the
            // origin again.
            canvas.restore()
        }
        File("target/screens").mkdirs()
        // mkdirs does nothing if the folder exists; PNG is lossless, so the quality argument of
        // 100 has no effect.
        File("target/screens", name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return texts
    }
}
