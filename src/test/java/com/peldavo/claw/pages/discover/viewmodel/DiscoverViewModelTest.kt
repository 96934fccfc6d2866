/*
 * Drives DiscoverViewModel against the mock backend on Robolectric's main looper. Each test signs
 * in, triggers a view-model action, and pumps the looper's virtual clock until an observable field
 * changes. It then cross-checks the result through ApiProvider.apiService or DiscoverApi. Pending
 * chat targets are one-shot handoffs, consumed before the next action so that a stale target
 * cannot satisfy the next non-null wait.
 */
package com.peldavo.claw.pages.discover.viewmodel

import android.app.Application
import android.os.Looper
import com.peldavo.claw.R
import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.common.app.AppEnv
import com.peldavo.claw.common.chat.MainAgentSupport
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.common.storage.ApiCacheManager
import com.peldavo.claw.common.storage.FeatureMockRepository
import com.peldavo.claw.common.storage.PreferenceManager
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.adoptclaw.model.AdoptClawRequest
import com.peldavo.claw.pages.discover.api.DiscoverApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Signs a mock-backend user in, with its main agent ready (Discover claims need it). */
internal fun signInToMockBackend(userId: String) {
    // The fake token is derived from the id: user_13800000012 gives mock_token_user_13800000012.
    val app: Application = RuntimeEnvironment.getApplication()
    PreferenceManager.init(app)
    L10n.init(app)
    AppEnv.init(app)
    ApiCacheManager.init(app)
    AppConfig.init()
    AuthState.saveSession(token = "mock_token_$userId", userId = userId)
    MainAgentSupport.updateMainAgentStatus("completed")
}

/** The Discover jobs (agents, templates, smart party, publishing an agent) against the mock backend. */
@RunWith(RobolectricTestRunner::class)
class DiscoverViewModelTest {
    private val userId = "user_13800000012"

    @Before
    fun signIn() = signInToMockBackend(userId)

    /** Runs the main looper's virtual clock (and, if asked, real time) until the condition holds. */
    private fun pumpUntil(stepMs: Long = 20, wallMs: Long = 0, maxSteps: Int = 2_000, done: () -> Boolean) {
        // The condition is checked before each step, so one that already holds costs no time. Each
        // step advances virtual time by stepMs and, when wallMs is above zero, also sleeps that
        // much real time. With the defaults that is up to 2,000 × 20 ms = 40 s of virtual time,
        // and the assert after the loop checks once more.
        repeat(maxSteps) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            if (wallMs > 0) Thread.sleep(wallMs)
        }
        assertTrue("condition not reached", done())
    }

    @Test
    fun claimingAPublicAgentOpensItsChatFollowsTheDeployAndLaterReopensTheSameChat() {
        val viewModel = DiscoverViewModel()
        // The wait needs both a non-empty list and loading finished, since a list can already be
        // present while a load is still running.
        viewModel.refresh()
        pumpUntil { viewModel.visibleDiscoverAgents.isNotEmpty() && !viewModel.isDiscoverLoading }
        assertTrue(viewModel.discoverCategories.isNotEmpty())
        val agent = viewModel.visibleDiscoverAgents.first { it.claimedLobsterId.isBlank() }

        viewModel.startDiscoverConversation(agent, "你好")
        // The chat target appears while the claim is still running, as isClaimingAgent is still
        // true right after.
        pumpUntil { viewModel.pendingPersonalChatTarget != null }
        val target = viewModel.pendingPersonalChatTarget!!
        assertEquals("你好", target.prompt)
        assertEquals(agent.publicAgentId, target.publicAgentId)
        assertTrue(viewModel.isClaimingAgent(agent.publicAgentId))
        viewModel.consumePendingPersonalChatTarget()

        // The mock pipeline settles after a few seconds of real time; the poll runs every 2 s.
        pumpUntil(stepMs = 500, wallMs = 150, maxSteps = 200) { !viewModel.isClaimingAgent(agent.publicAgentId) }
        val claws = runBlocking { ApiProvider.apiService.getLobsters(userId) }.filter { it.publicAgentId == agent.publicAgentId }
        assertEquals(listOf(target.clawId), claws.map { it.id })
        assertTrue(claws.single().status in setOf("completed", "failed", "inactive"))

        // Claimed once, the card opens the same chat again without a second claim.
        viewModel.refresh()
        pumpUntil { !viewModel.isDiscoverLoading && viewModel.visibleDiscoverAgents.any { it.claimedLobsterId == target.clawId } }
        // Uses the refreshed card, which now carries the claim, and passes no prompt.
        viewModel.startDiscoverConversation(viewModel.visibleDiscoverAgents.first { it.publicAgentId == agent.publicAgentId })
        pumpUntil { viewModel.pendingPersonalChatTarget != null }
        assertEquals(target.clawId, viewModel.pendingPersonalChatTarget!!.clawId)
        assertEquals(1, runBlocking { ApiProvider.apiService.getLobsters(userId) }.count { it.publicAgentId == agent.publicAgentId })
    }

    @Test
    fun claimingATeamOrAPublicGroupCreatesItsGroupChatAndNeedsTheMainAgent() {
        val viewModel = DiscoverViewModel()
        val template = FeatureMockRepository.listAgentTeams().first { !it.claimed && it.enabled }
        viewModel.refresh()
        pumpUntil { viewModel.visibleDiscoverAgents.isNotEmpty() && !viewModel.isDiscoverLoading }
        viewModel.claimTeam(template)
        // The team's group is polled for; the chat target appears once it is found.
        pumpUntil(stepMs = 10) { viewModel.pendingGroupChatTarget != null }
        val teamTarget = viewModel.pendingGroupChatTarget!!
        val groups = runBlocking { ApiProvider.apiService.getGroups(userId) }
        assertEquals(template.name, groups.first { it.id == teamTarget.groupId }.name)

        // The first team in this community payload is taken as a public group, which the next
        // assert confirms before it is used.
        val publicGroup = runBlocking { DiscoverApi().getCommunityPayload("AI 群聊") }.teams.first()
        assertTrue(publicGroup.isPublicGroup)
        // The team target is consumed first, so the wait below can only succeed on the public
        // group's own target.
        viewModel.consumePendingGroupChatTarget()
        viewModel.onTeamPrimaryAction(publicGroup)
        pumpUntil(stepMs = 10) { viewModel.pendingGroupChatTarget != null }
        val groupTarget = viewModel.pendingGroupChatTarget!!
        assertEquals(publicGroup.name, runBlocking { ApiProvider.apiService.getGroupInfo(userId, groupTarget.groupId) }.name)

        // Until the main agent is ready nothing is claimed.
        MainAgentSupport.updateMainAgentStatus("creating")
        val before = runBlocking { ApiProvider.apiService.getGroups(userId) }.size
        viewModel.consumePendingGroupChatTarget()
        // last() takes a template without filtering on claimed or enabled. With the main agent
        // creating, 5 s of virtual time pass and neither a target nor a new group appears.
        viewModel.claimTeam(FeatureMockRepository.listAgentTeams().last())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertNull(viewModel.pendingGroupChatTarget)
        assertEquals(before, runBlocking { ApiProvider.apiService.getGroups(userId) }.size)
    }

    @Test
    fun smartPartyKeepsTheHostAndThreeAgentsAndCreatesTheChosenPlansGroup() {
        val viewModel = DiscoverViewModel()
        val topic = "两个 offer 怎么选"
        // StartSmartPartySuccess, built for this view model and topic, is invoked with the plans
        // fetched directly. That opens the dialog without the view model making the request.
        val plans = runBlocking { DiscoverApi().recommendSmartGroup(topic) }
        StartSmartPartySuccess(viewModel, topic)(plans)
        assertTrue(viewModel.smartPartyDialogState.isPresented)
        // One switch moves from the first plan to the second, so plans[1] is expected, and at
        // least two plans must exist.
        viewModel.switchSmartPartyPlan()
        val plan = plans[1]
        assertEquals(plan.groupName, viewModel.smartPartyDialogState.groupName)

        // Per the assert below, only the removal of agents[1] takes effect. Removing the host and
        // removing agents[2] leave the list unchanged, which matches the test name's host plus
        // three agents.
        viewModel.removeSmartPartyAgent(plan.hostAgentId)
        viewModel.removeSmartPartyAgent(plan.agents[1].id)
        viewModel.removeSmartPartyAgent(plan.agents[2].id)
        assertEquals(plan.agents.map { it.id } - plan.agents[1].id, viewModel.smartPartyDialogState.agents.map { it.id })

        viewModel.updateSmartPartyGroupName("周末圆桌")
        // Creation closes the dialog and sets a group target. The typed name, not the plan's, ends
        // up both on the target and on the stored group.
        viewModel.createSmartPartyGroup()
        pumpUntil { viewModel.pendingGroupChatTarget != null }
        assertFalse(viewModel.smartPartyDialogState.isPresented)
        val target = viewModel.pendingGroupChatTarget!!
        assertEquals("周末圆桌", target.groupName)
        assertEquals("周末圆桌", runBlocking { ApiProvider.apiService.getGroupInfo(userId, target.groupId) }.name)
    }

    @Test
    fun aNewAgentIsPublishedThenUpdatedAndUnpublished() {
        // A claw created without lobsterType comes back as main here. The second one is created
        // explicitly as an agent.
        val main = runBlocking { ApiProvider.apiService.createClaw(userId, AdoptClawRequest("主虾")) }
        assertEquals("main", main.lobsterType)
        val agent = runBlocking { ApiProvider.apiService.createClaw(userId, AdoptClawRequest("周报助手", lobsterType = "agent")) }

        // The adopt page hands the new agent over; its publish page opens on it.
        DiscoverShareAgentLaunchBridge.submit(DiscoverShareAgentLaunchRequest(preferredAgentId = agent.id, createdAgent = agent))
        val viewModel = DiscoverViewModel()
        // The request is returned only for the created agent's id, so !! fails the test if the
        // handoff does not match.
        viewModel.openShareAgentDialog(DiscoverShareAgentLaunchBridge.consumePendingForAgent(agent.id)!!)
        pumpUntil { !viewModel.shareDialogState.isLoadingDetail }
        // With a created agent handed in, the dialog skips selection and lands on DETAILS once
        // detail loading ends.
        assertEquals(ShareAgentStep.DETAILS, viewModel.shareDialogState.step)

        viewModel.updateShareDescription("每周五帮你写周报")
        // With only a description filled in, the submit leaves submitMessage empty at once. The
        // next submit reports success only after a quick command is set at index 1.
        viewModel.submitShareAgent()
        assertEquals("", viewModel.submitMessage)
        viewModel.updateShareQuickCommand(1, "写一份周报")
        viewModel.submitShareAgent()
        pumpUntil { viewModel.submitMessage.isNotBlank() }
        assertEquals(L10n.text(R.string.pages_discover_share_submit_success), viewModel.submitMessage)
        val published = runBlocking { ApiProvider.apiService.getLobsters(userId) }.first { it.id == agent.id }
        assertTrue(published.isShared && published.ownerPublicAgentId.isNotBlank())

        val again = DiscoverViewModel()
        // Opening an already published agent by id in a fresh view model makes the submit report
        // the update message rather than the publish one.
        again.openShareAgentDetails(agent.id)
        pumpUntil { again.shareDialogState.agents.isNotEmpty() && !again.shareDialogState.isLoadingDetail }
        again.updateShareDescription("周报和月报都能写")
        again.updateShareQuickCommand(0, "写月报")
        again.submitShareAgent()
        pumpUntil { again.submitMessage.isNotBlank() }
        assertEquals(L10n.text(R.string.pages_discover_share_update_success), again.submitMessage)
        assertEquals("周报和月报都能写", runBlocking { ApiProvider.apiService.getLobsters(userId) }.first { it.id == agent.id }.description)

        runBlocking { DiscoverApi().toggleShareAgent(agent.id) }
        assertFalse(runBlocking { ApiProvider.apiService.getLobsters(userId) }.first { it.id == agent.id }.isShared)
    }
}
