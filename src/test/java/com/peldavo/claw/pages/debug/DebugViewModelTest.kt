/*
 * Creates one agent for a signed-in user through ApiProvider.apiService, then has DebugViewModel
 * delete all agents and waits until its state reports a count. The same view model then leaves
 * mock mode. The test checks the global AppConfig flag, the swapped api service, the cleared
 * session and the relogin flag. Deletion runs first, while calls still go to the mock that holds
 * the agent just created.
 */
package com.peldavo.claw.pages.debug

import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.common.network.api.mock.MockApiService
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.MockBackend
import com.peldavo.claw.pages.adoptclaw.model.AdoptClawRequest
import com.peldavo.claw.pages.debug.viewmodel.DebugViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Deleting all my agents, and the data-mode switch, which changes the backend and asks for a new login. */
@RunWith(RobolectricTestRunner::class)
class DebugViewModelTest {
    @Before
    fun setUp() = MockBackend.start()

    /** The switch is app-wide; later tests in this JVM run on the mock. */
    @After
    fun backToMock() = AppConfig.setMockMode(true)

    @Test
    fun deleteAllThenSwitchToRealData() {
        val userId = MockBackend.signIn("13800008888")
        runBlocking { ApiProvider.apiService.createClaw(userId, AdoptClawRequest(name = "待删除", lobsterType = "agent")) }
        val model = DebugViewModel()
        model.deleteAllLobsters()
        // deletedLobsterCount stays null until the delete finishes, so a non-null value is the
        // completion signal. The check is at least one rather than exactly one because the user
        // may own agents besides the one created here.
        MockBackend.await { model.state.deletedLobsterCount != null }
        assertTrue(model.state.deletedLobsterCount!! >= 1)
        assertTrue(runBlocking { ApiProvider.apiService.getLobsters(userId) }.none { it.name == "待删除" })

        model.onUseMockModeChanged(false)
        assertFalse(AppConfig.isMockMode)
        assertNotSame(MockApiService, ApiProvider.apiService)
        assertFalse(AuthState.hasSession())
        assertTrue(model.needRelogin)
        MockBackend.await { !model.state.useMockMode }
    }
}
