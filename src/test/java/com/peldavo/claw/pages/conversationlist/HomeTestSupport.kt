package com.peldavo.claw.pages.conversationlist

import android.app.Application
import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.common.app.AppEnv
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.storage.ApiCacheManager
import com.peldavo.claw.common.storage.PreferenceManager
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.conversationlist.model.ConversationUiSync
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** A signed-in session on the mock backend (AppConfig's default) with the guide done, and a fresh list state. */
fun startHomeSession(userId: String) {
    val app: Application = RuntimeEnvironment.getApplication()
    PreferenceManager.init(app)
    ApiCacheManager.init(app)
    L10n.init(app)
    AppEnv.init(app)
    AppConfig.init()
    AuthState.saveSession(token = "t", userId = userId)
    AuthState.saveGuideCompleted(true)
    ConversationUiSync.resetSessionScopedState()
}

/** Runs the paused main looper (view-model coroutines and the mock's delays) until [condition] holds. */
fun awaitMain(what: String, condition: () -> Boolean) {
    repeat(100) {
        if (condition()) return
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
    }
    throw AssertionError("timed out: $what")
}
