package com.peldavo.claw

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import com.peldavo.claw.common.app.AppEnv
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.storage.ApiCacheManager
import com.peldavo.claw.common.storage.PreferenceManager
import com.peldavo.claw.features.auth.AuthState
import java.io.File
import org.robolectric.RuntimeEnvironment

/** Starts the singletons the pages read (preferences, caches, texts, settings) and signs in as user u1. */
fun signInTestApp(): Application {
    val app: Application = RuntimeEnvironment.getApplication()
    PreferenceManager.init(app)
    ApiCacheManager.init(app)
    L10n.init(app)
    AppEnv.init(app)
    AuthState.saveSession("token", "u1")
    return app
}

/** Draws the activity's window to target/screens/<name>. */
fun Activity.drawScreen(name: String) {
    val root = window.decorView
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    File("target/screens").mkdirs()
    File("target/screens", name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
