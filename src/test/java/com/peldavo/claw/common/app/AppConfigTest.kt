package com.peldavo.claw.common.app

import android.app.Application
import com.peldavo.claw.common.storage.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppConfigTest {
    @Test
    fun mockModeDefaultsFromTheSettingsFileAndASwitchPersists() {
        val app: Application = RuntimeEnvironment.getApplication()
        PreferenceManager.init(app)
        AppEnv.init(app)
        AppConfig.init()
        assertTrue(AppConfig.isMockMode())
        assertTrue(AppConfig.apiBaseUrl.startsWith("http://127.0.0.1:") && AppConfig.apiBaseUrl.endsWith("/"))

        AppConfig.isMockMode = false
        assertFalse(AppConfig.modeFlow().value)
        assertFalse(PreferenceManager.getUseMock(true))
        AppConfig.init()
        assertFalse(AppConfig.isMockMode)
        assertEquals(false, AppConfig.modeFlow().value)
    }
}
