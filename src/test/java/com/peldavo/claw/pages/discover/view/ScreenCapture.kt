/*
 * Reaches the window list by reflection on WindowManagerGlobal and draws the first root view into
 * an ARGB bitmap, which it writes as a PNG. It then walks the view tree and, for each Compose
 * root, gathers the Text semantics of every node depth first.
 */
package com.peldavo.claw.pages.discover.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File

/** Draws the first window to target/screens/[name] and returns the texts on it. */
internal fun captureFirstWindow(name: String): List<String> {
    val wmg = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
    // mViews is private, so the field is made accessible first. first() throws if no window is
    // attached.
    val root = (wmg.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(wmg) as List<*>)
        .filterIsInstance<View>().first()
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    File("target/screens").mkdirs()
    File("target/screens", name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    val texts = mutableListOf<String>()
    fun collect(node: SemanticsNode) {
        // A single node's Text is a list, so one node may add several strings, each in tree order.
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
        node.children.forEach(::collect)
    }
    fun walk(v: View) {
        if (v is ViewRootForTest) collect(v.semanticsOwner.unmergedRootSemanticsNode)
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(root)
    return texts
}
