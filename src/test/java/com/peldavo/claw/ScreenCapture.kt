/*
 * Reaches the process's window roots through reflection on WindowManagerGlobal. drawScreen renders
 * the first root to a PNG, and windowTexts walks every root to gather Compose semantics texts and
 * TextView texts.
 */
package com.peldavo.claw

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File

/** The app's windows, the activity's first, then dialogs. */
private fun windows(): List<View> {
    // getInstance is static, so it is invoked with a null receiver.
    val wmg = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
    // Reads the private mViews list and keeps only its View entries.
    return (wmg.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(wmg) as List<*>).filterIsInstance<View>()
}

/** Draws the first window (the activity's) into target/screens/[name]. */
fun drawScreen(name: String) {
    val root = windows().first()
    // The window must already be laid out, because createBitmap rejects a zero width or height.
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    File("target/screens").mkdirs()
    File("target/screens/$name").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

/** The texts shown in every window, dialogs included: Compose's and the TextViews' (chat messages). */
fun windowTexts(): List<String> {
    val texts = mutableListOf<String>()
    fun collect(n: SemanticsNode) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
        n.children.forEach(::collect)
    }
    fun walk(v: View) {
        // The unmerged tree keeps each Text node separate, and collect recurses into its children.
        if (v is ViewRootForTest) collect(v.semanticsOwner.unmergedRootSemanticsNode)
        if (v is TextView) texts += v.text.toString()
        // The recursion reaches Compose hosts nested anywhere in a ViewGroup tree.
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    windows().forEach(::walk)
    return texts
}
