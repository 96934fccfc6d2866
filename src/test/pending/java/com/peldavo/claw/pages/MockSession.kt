package com.peldavo.claw.pages

import android.app.Application
import android.os.Looper
import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.common.app.AppEnv
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.common.storage.PreferenceManager
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.login.model.LoginRequest
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Signs a phone number in against the mock backend (its fixed code) and runs the main looper on. */
object MockSession {
    fun login(phone: String): String {
        val app: Application = RuntimeEnvironment.getApplication()
        PreferenceManager.init(app)
        AppEnv.init(app)
        L10n.init(app)
        AppConfig.init()
        val response = runBlocking {
            ApiProvider.apiService.sendLoginSmsCode(phone)
            ApiProvider.apiService.login(LoginRequest(phone = phone, code = "000000"))
        }
        AuthState.saveSession(response.token, response.user.id)
        return response.user.id
    }

    /** Lets view-model coroutines and the mock's delays run to their end. */
    fun settle(seconds: Long = 3) {
        repeat((seconds * 10).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
    }
}
