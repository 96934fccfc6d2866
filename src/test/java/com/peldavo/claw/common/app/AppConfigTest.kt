/*
 * Checks that mock mode starts on with a local API URL, and that switching it off updates the mode
 * flow and the saved preference.
 */
package com.peldavo.claw.common.app

import com.peldavo.claw.common.storage.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppConfigTest {
    @Test
    fun mockModeDefaultsFromTheSettingsFileAndASwitchPersists() {
        assertTrue(AppConfig.isMockMode())
        assertTrue(AppConfig.apiBaseUrl.startsWith("http://127.0.0.1:") && AppConfig.apiBaseUrl.endsWith("/"))

        AppConfig.isMockMode = false
        assertFalse(AppConfig.modeFlow().value)
        assertFalse(PreferenceManager.getUseMock(true))
        // init reads the setting again, so false here must come from the saved preference.
        AppConfig.init()
        assertFalse(AppConfig.isMockMode)
        assertEquals(false, AppConfig.modeFlow().value)
    }
}
