/*
 * Exercises MockApiService through ApiProvider: sending an SMS code, logging in with the fixed
 * code and reading the created profile. It also covers the refusals for a malformed phone, a
 * repeat send within the cooldown, a wrong code and a login to a number that was never sent a
 * code. Each refusal is checked by comparing the thrown exception's message with the localized
 * string from L10n, so the resource text and the cooldown argument must match exactly.
 */
package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.pages.login.model.LoginRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MockApiServiceTest {
    /**
     * Runs a suspending call to completion and returns the message of what it threw, or null if it
     * succeeded, so refusals can be compared as plain strings.
     */
    private fun failureOf(block: suspend () -> Unit): String? = runCatching { runBlocking { block() } }.exceptionOrNull()?.message

    @Test
    fun smsLoginWithTheMockCodeCreatesTheUserThatGetProfileSees() = runBlocking {
        val api = ApiProvider.apiService
        // ApiProvider must hand out the MockApiService object itself here, or the following
        // assertions would be testing a different service.
        assertSame(MockApiService, api)
        // The returned 60 is the cooldown in seconds, the same number the cooldown refusal in the
        // next test carries.
        assertEquals(60, api.sendLoginSmsCode("13800138000"))
        val login = api.login(LoginRequest(phone = "13800138000", code = "000000"))
        assertEquals("user_13800138000", login.user.id)
        assertTrue(login.token.startsWith("mock_token_"))
        assertEquals("mock_usersig_user_13800138000", login.userSig)

        val profile = api.getProfile(login.user.id)
        assertEquals("13800138000", profile.phone)
        assertEquals(login.user.nickname, profile.nickname)
    }

    @Test
    fun wrongCodeMalformedPhoneAndCooldownAreRefused() {
        assertEquals(L10n.text(R.string.error_invalid_phone), failureOf { MockApiService.sendLoginSmsCode("1380013") })
        // This first send succeeds and starts the number's cooldown, so the immediate second send
        // to the same number is refused with the 60-second message.
        runBlocking { MockApiService.sendLoginSmsCode("13900139000") }
        assertEquals(L10n.text(R.string.error_sms_cooldown, 60), failureOf { MockApiService.sendLoginSmsCode("13900139000") })
        assertEquals(
            L10n.text(R.string.error_sms_mismatch),
            failureOf { MockApiService.login(LoginRequest(phone = "13900139000", code = "654321")) }
        )
        // No code was sent to this number, so even the mock code is refused.
        assertEquals(
            L10n.text(R.string.error_sms_expired),
            failureOf { MockApiService.login(LoginRequest(phone = "13700137000", code = "000000")) }
        )
    }
}
