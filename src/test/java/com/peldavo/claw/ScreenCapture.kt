package com.peldavo.claw

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File

/** Draws the first window (the activity's) into target/screens/[name]. */
fun drawScreen(name: String) {
    val wmg = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
    val root = (wmg.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(wmg) as List<*>)
        .filterIsInstance<View>().first()
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    File("target/screens").mkdirs()
    File("target/screens/$name").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
