/*
 * Checks agent creation in AdoptClawViewModel against MockBackend, reading results back through
 * ApiProvider.apiService. The first adopt call runs with no name set and must create no agent of
 * the later name. After updateClawName, adopt creates an agent that is listed for the signed-in
 * user and gives a chat success route. A second view model with
 * setContinueToShareAfterCreate(true) instead queues a request in DiscoverShareAgentLaunchBridge
 * and routes to that request's share detail page.
 */
package com.peldavo.claw.pages.adoptclaw

import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.pages.MockBackend
import com.peldavo.claw.pages.adoptclaw.viewmodel.AdoptClawViewModel
import com.peldavo.claw.pages.discover.viewmodel.DiscoverShareAgentLaunchBridge
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A named agent is created with an uploaded avatar and opened in chat, or handed to sharing. */
@RunWith(RobolectricTestRunner::class)
class AdoptClawViewModelTest {
    /**
     * Runs before each test, so sign-in and every API call below go through MockBackend.
     */
    @Before
    fun setUp() = MockBackend.start()

    @Test
    fun anAgentIsCreatedAndOpened() {
        val userId = MockBackend.signIn("13800007777")
        val model = AdoptClawViewModel()
        // No name has been set yet, so this call must leave the agent list without that name, as
        // the next assertion checks.
        model.adopt()
        assertTrue(runBlocking { ApiProvider.apiService.getLobsters(userId) }.none { it.name == "写作助手" })

        model.updateClawName("写作助手")
        model.adopt()
        // adopt finishes asynchronously; await polls adoptSuccess before the agent list is read.
        MockBackend.await { model.adoptSuccess }
        val agent = runBlocking { ApiProvider.apiService.getLobsters(userId) }.single { it.name == "写作助手" }
        assertEquals("agent", agent.lobsterType)
        // The preset avatar token was exported to a file and uploaded.
        assertTrue(agent.avatarUrl, agent.avatarUrl.startsWith("http"))
        // The route must contain this agent's id, so a route built for any other agent fails the
        // check.
        assertTrue(model.successRoute, model.successRoute.startsWith("pages/chat/${agent.id}/lobster/"))

        val sharing = AdoptClawViewModel()
        sharing.setContinueToShareAfterCreate(true)
        sharing.updateClawName("翻译官")
        sharing.adopt()
        MockBackend.await { sharing.adoptSuccess }
        // consumePending takes the request the share flow queued; the !! fails the test when none
        // was queued.
        val request = DiscoverShareAgentLaunchBridge.consumePending()!!
        assertEquals("pages/discover/share-agent/detail/${request.preferredAgentId}", sharing.successRoute)
    }
}
