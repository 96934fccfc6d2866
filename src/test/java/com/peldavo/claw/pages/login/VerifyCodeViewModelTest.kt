/*
 * Logs in through VerifyCodeViewModel after requesting an SMS code directly from ApiProvider. An
 * accepted code must produce a session and the user id "user_" plus the phone. It must also yield
 * a main agent whose id equals AuthState.clawId, and a chat route that is also stored as the
 * post-login route. A rejected code must remove an existing session and leave loginSuccess false.
 */
package com.peldavo.claw.pages.login

import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.MockBackend
import com.peldavo.claw.pages.login.viewmodel.VerifyCodeViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The code logs in, keeps the session and provisions the main agent; a failed login keeps nothing. */
@RunWith(RobolectricTestRunner::class)
class VerifyCodeViewModelTest {
    @Before
    fun setUp() = MockBackend.start()

    @Test
    fun theMockCodeLogsInAndProvisionsTheMainAgent() {
        val phone = "13800002222"
        // The code is requested through the API itself, so the model only has to verify it.
        runBlocking { ApiProvider.apiService.sendLoginSmsCode(phone) }
        val model = VerifyCodeViewModel(initialResendCooldownSeconds = 0)
        // The login is expected to succeed with this input, separators and all.
        model.onCodeChanged("00-00 00")
        model.verify(phone)
        MockBackend.await { model.loginSuccess }

        assertEquals("user_$phone", AuthState.userId())
        assertTrue(AuthState.hasSession())
        val agents = runBlocking { ApiProvider.apiService.getLobsters(AuthState.userId()) }
        // single fails if no agent, or more than one, has the stored claw id.
        val mainAgent = agents.single { it.id == AuthState.clawId() }
        assertEquals("main", mainAgent.lobsterType)
        // A new user whose agent was created during this login goes to that agent's chat.
        assertTrue(model.targetRoute, model.targetRoute.startsWith("pages/chat/${mainAgent.id}/"))
        assertEquals(model.targetRoute, AuthState.postLoginChatRoute())
    }

    @Test
    fun aWrongCodeClearsTheSessionAndStaysOnThePage() {
        val phone = "13800003333"
        runBlocking { ApiProvider.apiService.sendLoginSmsCode(phone) }
        // A stale session is saved first, so the wait below ends only when the failed login
        // removes it.
        AuthState.saveSession("stale_token", "user_stale")
        val model = VerifyCodeViewModel(initialResendCooldownSeconds = 0)
        model.onCodeChanged("654321")
        model.verify(phone)
        MockBackend.await { !AuthState.hasSession() }
        assertFalse(model.loginSuccess)
    }
}
