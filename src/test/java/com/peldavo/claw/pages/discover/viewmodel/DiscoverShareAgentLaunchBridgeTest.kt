/*
 * Uses DiscoverShareAgentLaunchBridge as shared global state: a create-then-share flag and a
 * pending launch request are set, then read back through the consume methods. The request goes
 * only to its created agent's id, with surrounding spaces ignored, even though preferredAgentId
 * names another agent. Once taken, neither lookup returns it again, and the flag reads true
 * exactly once.
 */
package com.peldavo.claw.pages.discover.viewmodel

import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Publishing after creating an agent: a just-created agent reaches its own publish page, and only that one. */
class DiscoverShareAgentLaunchBridgeTest {
    @Test
    fun theCreatedAgentsRequestWaitsForItsOwnPublishPageAndIsTakenOnce() {
        val created = ClawProfile(id = "lobster_new", name = "周报助手", avatarUrl = "", createdAt = 1L)
        DiscoverShareAgentLaunchBridge.markCreateThenSharePending()
        DiscoverShareAgentLaunchBridge.submit(DiscoverShareAgentLaunchRequest(preferredAgentId = "lobster_old", createdAgent = created))

        assertNull(DiscoverShareAgentLaunchBridge.consumePendingForAgent("lobster_old"))
        assertEquals(created, DiscoverShareAgentLaunchBridge.consumePendingForAgent(" lobster_new ")?.createdAgent)
        assertNull(DiscoverShareAgentLaunchBridge.consumePending())
        assertTrue(DiscoverShareAgentLaunchBridge.consumeCreateThenSharePending())
        assertFalse(DiscoverShareAgentLaunchBridge.consumeCreateThenSharePending())
    }
}
