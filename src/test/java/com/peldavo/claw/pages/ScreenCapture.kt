/*
 * Draws the window that holds the compose root into a PNG and returns the texts in its unmerged
 * semantics tree, in tree order. Dialogs open in their own windows, so they are not part of this
 * image.
 */
package com.peldavo.claw.pages

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onRoot
import java.io.File

/** Draws the compose host window to target/screens/<name> and returns the texts it shows. */
fun ComposeContentTestRule.drawScreen(name: String): List<String> {
    waitForIdle()
    val node = onRoot(useUnmergedTree = true).fetchSemanticsNode()
    // The semantics root's owner is the compose view; rootView climbs to the top of its window, so
    // the whole window is drawn.
    val view = (node.root as ViewRootForTest).view.rootView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    File("target/screens").mkdirs()
    File("target/screens", name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    val texts = mutableListOf<String>()
    fun collect(n: SemanticsNode) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
        n.children.forEach(::collect)
    }
    // Starting at the unmerged root lists every Text node separately, including labels merged into
    // their parents.
    collect(node)
    return texts
}
