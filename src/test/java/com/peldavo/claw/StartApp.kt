package com.peldavo.claw

import android.content.ComponentName
import android.content.pm.PackageManager
import com.facebook.soloader.SoLoader
import com.gartalix.sdk.acanalyticssdk.analytics.AnalyticsUtility
import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.common.app.AppInitializer
import com.peldavo.claw.common.network.im.tencent.TencentIMClient
import com.peldavo.claw.common.rn.RNManager
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.stubs.AnalyticsCollectorStandInServer
import java.net.URL
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start command (README), not part of the test run: Robolectric creates the application the manifest names
 * (ClawApplication) and runs its onCreate as Android does; this host then prints what started. With
 * -Dconsent=true it plays the user accepting the privacy agreement (as the login page does) and prints the SDKs
 * started after consent; the analytics collector stand-in listens on the settings' report address meanwhile.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("== started ${app.javaClass.name} (${app.packageName})")
        println("settings: mode=${if (AppConfig.isMockMode()) "mock" else "real"} api=${AppConfig.apiBaseUrl} " +
            "report=${AppConfig.analyticsReportHost} imAppId=${AppConfig.tencentImSdkAppId} asr=${AppConfig.asrBaseUrl} tts=${AppConfig.ttsBaseUrl}")
        printSdks(app)
        if (System.getProperty("consent") != "true") {
            println("privacy consent: not given (run with -Dconsent=true to accept it)")
            return
        }
        val collector = AnalyticsCollectorStandInServer(URL(AppConfig.analyticsReportHost).port).start()
        try {
            // What a device gives the JS engine's native libraries cannot be had on this JVM.
            SoLoader.setInTestMode()
            AuthState.acceptPrivacyAgreement()
            AppInitializer.onPrivacyAgreementAccepted()
            println("== privacy consent accepted")
            printSdks(app)
            val report = collector.awaitReport(10_000) { true }
            println("analytics collector: " + (report?.let { "${it.path} X-App-Id=${it.appId} X-App-Verify=${it.appVerify} ${it.body.length} bytes" } ?: "nothing received"))
        } finally {
            collector.stop()
        }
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
