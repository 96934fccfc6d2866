package com.peldavo.claw.pages

import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.common.app.AppEnv
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.common.storage.PreferenceManager
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.login.model.LoginRequest
import com.facebook.soloader.SoLoader
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/** The app's singletons on the mock backend (AppConfig's default), and a way to wait for view models. */
object MockBackend {
    private var providersStarted = false

    fun start() {
        SoLoader.setInTestMode() // consent starts the React Native host, whose native part this JVM cannot load
        val app: Application = RuntimeEnvironment.getApplication()
        PreferenceManager.init(app)
        L10n.init(app)
        AppEnv.init(app)
        AppConfig.init()
        AuthState.clearAll()
        startDevice(app)
    }

    /**
     * What a device gives the app: a connected network (else every chat send is marked failed) and the manifest's
     * content providers started, as a fresh install's first start has them before the application runs (ML Kit's
     * MlKitInitProvider among them, which the application switches off until consent); Robolectric creates a
     * provider only when its authority is asked for. The providers start once a process (a JVM, whose statics such as
     * ML Kit's context outlive each test of a class), as on a device.
     */
    fun startDevice(app: Application) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        if (providersStarted) return
        providersStarted = true
        val flags = PackageManager.GET_PROVIDERS or PackageManager.MATCH_DISABLED_COMPONENTS
        app.packageManager.getPackageInfo(app.packageName, flags).providers.orEmpty()
            .sortedByDescending { it.initOrder }
            .forEach {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
            }
    }

    /** Signs in through the mock (code sent, then the mock code) and keeps the session; returns the user id. */
    fun signIn(account: String): String = runBlocking {
        ApiProvider.apiService.sendLoginSmsCode(account)
        val login = ApiProvider.apiService.login(LoginRequest(phone = account, code = "000000"))
        AuthState.saveSession(login.token, login.user.id, login.userSig)
        AuthState.acceptPrivacyAgreement()
        login.user.id
    }

    /** Runs the main looper (view-model coroutines and their delays) until [done] holds. */
    fun await(done: () -> Boolean) {
        repeat(2_000) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        fail("condition not reached")
    }

    /** Runs the main looper for a few seconds of its clock: the view models' requests and the mock's delays finish. */
    fun settle() = repeat(60) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
}
