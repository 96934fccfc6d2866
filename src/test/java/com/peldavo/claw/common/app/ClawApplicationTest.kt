package com.peldavo.claw.common.app

import android.content.ComponentName
import android.content.pm.PackageManager
import com.facebook.soloader.SoLoader
import com.gartalix.sdk.acanalyticssdk.analytics.AnalyticsUtility
import com.gartalix.sdk.acanalyticssdk.api.ACAnalyticsAgent
import com.peldavo.claw.common.network.im.tencent.TencentIMClient
import com.peldavo.claw.common.rn.RNManager
import com.peldavo.claw.common.storage.PreferenceManager
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.MockBackend
import com.peldavo.claw.stubs.AnalyticsCollectorStandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ClawApplicationTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun pushEntryState() = app.packageManager.getComponentEnabledSetting(
        ComponentName(app.packageName, "com.tencent.qcloud.tim.push.TIMPushEntry")
    )

    @Test
    fun startWithoutConsentKeepsThirdPartySdksOffUntilConsentStartsThem() {
        assertTrue(app is ClawApplication)
        assertTrue(AppConfig.isMockMode())
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pushEntryState())
        assertNull(AnalyticsUtility.getHost(app))

        // What the login page does once the user agrees; the host stands in for the JS engine's native libraries.
        SoLoader.setInTestMode()
        AuthState.acceptPrivacyAgreement()
        AppInitializer.onPrivacyAgreementAccepted()

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pushEntryState())
        assertEquals(AppConfig.analyticsReportHost, AnalyticsUtility.getHost(app))
        assertTrue(TencentIMClient.initialized)
        assertTrue(RNManager.reactNativeHost.hasInstance())
    }
}

/** Analytics events carry the signed-in user's id (a fresh process: the analytics install runs once per process). */
@RunWith(RobolectricTestRunner::class)
class AnalyticsUserIdTest {
    @Test
    fun eventsReachTheCollectorWithTheSignedInUsersId() {
        val collector = AnalyticsCollectorStandInServer(URL(AppConfig.analyticsReportHost).port).start()
        try {
            // A session kept from an earlier run, then consent: the install takes its user.
            PreferenceManager.saveUserId("user_13800004401")
            SoLoader.setInTestMode()
            AuthState.acceptPrivacyAgreement()
            AppInitializer.onPrivacyAgreementAccepted()
            ACAnalyticsAgent.setEvent("kept_session", "click", emptyMap())
            assertNotNull(collector.awaitReport(20_000) { "\"userId\":\"user_13800004401\"" in it.body })

            // A session saved now: later events carry its user.
            val next = MockBackend.signIn("13800004402")
            ACAnalyticsAgent.setEvent("saved_session", "click", emptyMap())
            assertNotNull(collector.awaitReport(20_000) { "\"userId\":\"$next\"" in it.body })
        } finally {
            collector.stop()
        }
    }
}

