package com.peldavo.claw.common.app

import android.content.ComponentName
import android.content.pm.PackageManager
import com.facebook.soloader.SoLoader
import com.gartalix.sdk.acanalyticssdk.analytics.AnalyticsUtility
import com.peldavo.claw.common.network.im.tencent.TencentIMClient
import com.peldavo.claw.common.rn.RNManager
import com.peldavo.claw.features.auth.AuthState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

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
