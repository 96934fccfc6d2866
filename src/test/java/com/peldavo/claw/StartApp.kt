package com.peldavo.claw

import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.content.Intent
import android.net.Uri
import android.content.pm.PackageManager
import com.facebook.soloader.SoLoader
import com.gartalix.sdk.acanalyticssdk.analytics.AnalyticsUtility
import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.common.app.AppInitializer
import com.peldavo.claw.common.network.im.push.IMPushClickRouteStore
import com.peldavo.claw.common.network.im.tencent.TencentIMClient
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.rn.RNManager
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.MockBackend
import com.peldavo.claw.stubs.AnalyticsCollectorStandInServer
import com.peldavo.claw.stubs.AsrStandInServer
import com.peldavo.claw.stubs.TeamArtifactsStandInServer
import com.peldavo.claw.stubs.TtsStandInServer
import com.peldavo.claw.stubs.UpdateStandInServer
import java.io.File
import java.net.URL
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/**
 * The start command (README), not part of the test run: Robolectric creates the application the manifest names
 * (ClawApplication) and runs its onCreate as Android does; this host then gives it what a device does (a connected
 * network, the manifest's content providers started), starts every stand-in the settings point at on its setting's
 * port (the update and team-artifacts servers on the folders -DupdateFolder and -DartifactsFolder name, by default
 * target/update-server and target/team-artifacts) and prints what started. With -Dconsent=true it plays the user
 * accepting the privacy agreement (as the login page does) and prints the SDKs started after consent.
 * Then it launches MainActivity with the intent the properties give (-Dlink=URI: a deep link; -Dpush=route or
 * push ext JSON: a notification tap; -Dlogin=phone: signed in through the mock first), lets the app settle, prints
 * the route and the texts on screen and draws it to target/screens/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("== started ${app.javaClass.name} (${app.packageName})")
        println("settings: mode=${if (AppConfig.isMockMode()) "mock" else "real"} api=${AppConfig.apiBaseUrl} " +
            "report=${AppConfig.analyticsReportHost} imAppId=${AppConfig.tencentImSdkAppId} asr=${AppConfig.asrBaseUrl} tts=${AppConfig.ttsBaseUrl}")
        MockBackend.startDevice(app)
        val update = UpdateStandInServer(folder("updateFolder", "target/update-server"), URL(AppConfig.updateManifestUrl).port).start()
        val artifacts = TeamArtifactsStandInServer(folder("artifactsFolder", "target/team-artifacts"), URL(AppConfig.teamArtifactsBaseUrl).port).start()
        val asr = AsrStandInServer(AppConfig.asrBaseUrl.substringAfterLast(':').toInt()).start()
        val tts = TtsStandInServer(AppConfig.ttsBaseUrl.substringAfterLast(':').toInt()).start()
        val collector = AnalyticsCollectorStandInServer(URL(AppConfig.analyticsReportHost).port).start()
        println("stand-ins listening: update ${AppConfig.updateManifestUrl}, team artifacts ${AppConfig.teamArtifactsBaseUrl}, " +
            "ASR ${AppConfig.asrBaseUrl}, TTS ${AppConfig.ttsBaseUrl}, analytics collector ${AppConfig.analyticsReportHost}")
        try {
            printSdks(app)
            if (System.getProperty("consent") != "true") {
                println("privacy consent: not given (run with -Dconsent=true to accept it)")
            } else {
                consent(app, collector)
            }
            launchMainActivity(app)
        } finally {
            listOf(update::stop, artifacts::stop, asr::stop, tts::stop, collector::stop).forEach { it() }
        }
    }

    /** The folder the property names, else the default one under target/; made when missing. */
    private fun folder(property: String, default: String): File {
        val folder = File(System.getProperty(property)?.takeIf { it.isNotBlank() } ?: default).absoluteFile
        folder.mkdirs()
        println("stand-in folder ($property): $folder")
        return folder
    }

    private fun launchMainActivity(app: android.app.Application) {
        SoLoader.setInTestMode() // the JS engine's native libraries cannot load on this JVM
        System.getProperty("login")?.takeIf { it.isNotBlank() }?.let { println("== signed in as " + MockBackend.signIn(it)) }
        val intent = Intent(app, MainActivity::class.java)
        System.getProperty("link")?.takeIf { it.isNotBlank() }?.let { intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(it) }
        System.getProperty("push")?.takeIf { it.isNotBlank() }?.let {
            if (it.startsWith("pages/")) IMPushClickRouteStore.attachRoute(intent, it) else intent.putExtra("ext", it)
        }
        println("== MainActivity started with $intent " + intent.extras?.keySet().orEmpty().joinToString())
        val window = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().window
        // As on a device, the app's clock keeps pace with real time (servers and background work answer in it) and a
        // frame is drawn each step (Compose lays out what changed as it draws); settled: the route has not changed
        // for 3 s (30 s at most).
        val frame = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        var route: String? = null
        var steady = 0
        for (i in 0 until 300) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            window.decorView.draw(frame)
            Thread.sleep(100)
            val now = RouterManager.currentRoute()
            steady = if (now == route) steady + 1 else 0
            route = now
            if (steady >= 30) break
        }
        println("route: $route")
        println("texts on screen: " + windowTexts().joinToString(" | "))
        drawScreen("start.png")
        println("picture: target/screens/start.png")
    }

    private fun consent(app: android.app.Application, collector: AnalyticsCollectorStandInServer) {
        // What a device gives the JS engine's native libraries cannot be had on this JVM.
        SoLoader.setInTestMode()
        AuthState.acceptPrivacyAgreement()
        AppInitializer.onPrivacyAgreementAccepted()
        println("== privacy consent accepted")
        printSdks(app)
        val report = collector.awaitReport(10_000) { true }
        println("analytics collector: " + (report?.let { "${it.path} X-App-Id=${it.appId} X-App-Verify=${it.appVerify} ${it.body.length} bytes" } ?: "nothing received"))
    }

    private fun printSdks(app: android.app.Application) {
        val pushEntry = app.packageManager.getComponentEnabledSetting(ComponentName(app.packageName, "com.tencent.qcloud.tim.push.TIMPushEntry"))
        println("third-party components: " + if (pushEntry == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) "enabled" else "disabled")
        println("analytics: " + (AnalyticsUtility.getHost(app)?.let { "initialised, reporting to $it" } ?: "not initialised"))
        println("IM: Tencent IM SDK " + if (TencentIMClient.initialized) "initialised" else "not initialised")
        println("React Native: " + if (AuthState.hasAcceptedPrivacyAgreement()) {
            val host = RNManager.reactNativeHost
            "host warmed up (instance=${host.hasInstance()}), packages " +
                host.reactInstanceManager.packages.joinToString { it.javaClass.simpleName } +
                "; its JS engine cannot load its native libraries on this JVM (create_react_context fails)"
        } else "not warmed up")
    }
}
