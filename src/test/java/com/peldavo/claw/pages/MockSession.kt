package com.peldavo.claw.pages

import android.app.Application
import android.os.Looper
import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.common.app.AppEnv
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.storage.PreferenceManager
import com.peldavo.claw.features.auth.AuthState
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Starts the app's settings in mock mode (the default) for view-model tests against MockApiService. */
fun startMockBackend() {
    val app: Application = RuntimeEnvironment.getApplication()
    PreferenceManager.init(app)
    L10n.init(app)
    AppEnv.init(app)
    AppConfig.init()
}

/** Signs the given user in, as the login page does after a successful login. */
fun signIn(userId: String) = AuthState.saveSession(token = "mock_token_$userId", userId = userId)

/** Runs the main looper (view-model coroutines and the mock's delays; IO work gets real time) until [done] holds. */
fun awaitMain(done: () -> Boolean) {
    repeat(100) {
        if (done()) return
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
    assertTrue("timed out", done())
}
