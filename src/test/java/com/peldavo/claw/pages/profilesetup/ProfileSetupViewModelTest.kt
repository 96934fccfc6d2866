/*
 * ProfileSetupViewModel refuses a birth date less than fourteen years back. Otherwise it saves the
 * nickname, marks setup as complete, provisions a main agent and sets continueRoute to the
 * conversation list. Dates are passed as epoch milliseconds at local midnight. The test first
 * submits a date one day short, consumes the block event, then submits a date exactly fourteen
 * years back.
 */
package com.peldavo.claw.pages.profilesetup

import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.MockBackend
import com.peldavo.claw.pages.profilesetup.viewmodel.ProfileSetupViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.time.ZoneId

/** A birth date at least 14 years back is required; submitting saves the profile and provisions the main agent. */
@RunWith(RobolectricTestRunner::class)
class ProfileSetupViewModelTest {
    @Before
    fun setUp() = MockBackend.start()

    /**
     * Local-midnight epoch millis for a date. For example, yearsAgo(14, plusDays = 1) is one day
     * after the date fourteen years ago, so that person is one day short of fourteen.
     */
    private fun yearsAgo(years: Long, plusDays: Long = 0): Long =
        LocalDate.now().minusYears(years).plusDays(plusDays).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Test
    fun underFourteenIsBlockedAndFourteenSubmits() {
        val userId = MockBackend.signIn("13800005555")
        val model = ProfileSetupViewModel()
        // Waits for the nickname the model loads on its own before setting a new one.
        MockBackend.await { model.nickname.isNotBlank() }
        model.updateNickname("小龙虾")

        model.updateBirthDate(yearsAgo(14, plusDays = 1))
        model.submit()
        // Checked without waiting, so the age check runs synchronously and blocks before any
        // request.
        assertTrue(model.ageBlocked)
        assertFalse(AuthState.isProfileSetupCompleted())
        // Resets the block event before the next submit, which must leave ageBlocked false.
        model.consumeAgeBlockedEvent()

        // Exactly fourteen years counts as old enough.
        model.updateBirthDate(yearsAgo(14))
        model.submit()
        MockBackend.await { model.continueToNext }
        assertFalse(model.ageBlocked)
        assertEquals("小龙虾", runBlocking { ApiProvider.apiService.getProfile(userId) }.nickname)
        assertTrue(AuthState.isProfileSetupCompleted())
        val agents = runBlocking { ApiProvider.apiService.getLobsters(userId) }
        assertTrue(agents.any { it.id == AuthState.clawId() && it.lobsterType == "main" })
        assertEquals("pages/conversationlist", model.continueRoute)
    }
}
