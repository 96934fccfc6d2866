/*
 * Tests the share page's parts against MockBackend, running under the plain Application instead of
 * the app's own. The first test lists a group deliverable from TeamArtifactsStandInServer through
 * TeamArtifactsApi and wraps it as FileMeta JSON. It publishes that to
 * TeamArtifactShareRouteStore, calls sendToTargets directly and reads the group's chat history.
 * The second test publishes a route state and renders TeamArtifactShareScreen in the compose rule.
 * The route store is state shared by these steps: the share page reads it, and the first test
 * treats an emptied store as the end of the send.
 */
package com.peldavo.claw.pages.teamartifacts

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import com.google.gson.Gson
import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.pages.MockBackend
import com.peldavo.claw.pages.chat.api.ChatApi
import com.peldavo.claw.pages.chat.model.FileMeta
import com.peldavo.claw.pages.chat.model.MessageType
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.teamartifacts.api.TeamArtifactsApi
import com.peldavo.claw.pages.teamartifacts.view.TeamArtifactShareRouteState
import com.peldavo.claw.pages.teamartifacts.view.TeamArtifactShareRouteStore
import com.peldavo.claw.pages.teamartifacts.view.TeamArtifactShareTarget
import com.peldavo.claw.pages.teamartifacts.view.buildShareTargetsSnapshot
import com.peldavo.claw.pages.teamartifacts.view.loadGroupShareTargets
import com.peldavo.claw.pages.teamartifacts.view.sendToTargets
import com.peldavo.claw.stubs.TeamArtifactsStandInServer
import java.io.File
import java.net.URL
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import androidx.compose.ui.test.junit4.createComposeRule
import com.peldavo.claw.ComponentActivityRegistered
import com.peldavo.claw.pages.drawScreen
import com.peldavo.claw.pages.teamartifacts.view.TeamArtifactShareScreen
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.onNodeWithText

/** An artifact shared to a group through sendToTargets lands there as a file message. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TeamArtifactShareTest {
    /**
     * Rule order 0 makes ComponentActivityRegistered the outer rule, so its setup runs before the
     * compose rule's.
     */
    @get:Rule(order = 0) val activity = ComponentActivityRegistered()
    @get:Rule(order = 1) val compose = createComposeRule()

    @get:Rule(order = 2)
    val folder = TemporaryFolder()

    @Test
    fun sharingAnArtifactToAGroupPutsAFileMessageInIt() {
        MockBackend.start()
        val userId = MockBackend.signIn("13800000000")
        // listArtifacts("GROUP_g1", GROUP) has to reach this folder, deliverables/group/g1,
        // because single() below fails on zero items or on several.
        File(folder.root, "deliverables/group/g1/plan.md").apply { parentFile!!.mkdirs() }.writeText("# plan")
        val server = TeamArtifactsStandInServer(folder.root, URL(AppConfig.teamArtifactsBaseUrl).port).start()
        try {
            val chatApi = ChatApi()
            val artifact = runBlocking { TeamArtifactsApi().listArtifacts("GROUP_g1", ConversationType.GROUP) }.items.single()
            // Gson writes the artifact's name, size, URL and MIME type as FileMeta JSON, which
            // becomes the payload the route state carries.
            val payload = Gson().toJson(FileMeta(artifact.name, artifact.fileSizeBytes, artifact.fileUrl, artifact.mimeType))
            val routeState = TeamArtifactShareRouteState(title = artifact.name, payloadContent = payload)
            // The store must hold this state before sending, since the wait after sendToTargets
            // ends only when peek() returns null.
            TeamArtifactShareRouteStore.publish(routeState)
            val groups = runBlocking { loadGroupShareTargets(chatApi, userId) }
            // Only the last list, the groups from loadGroupShareTargets, is filled, so the GROUP
            // conversation picked here comes from it and its id is the one whose history is read.
            val group = buildShareTargetsSnapshot(emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), groups)
                .allConversations.first { it.conversationType == ConversationType.GROUP }
            val sending = mutableStateOf(false)

            // The test does not take the send as finished when this call returns; it waits for the
            // route store to be emptied.
            sendToTargets(
                routeState, RuntimeEnvironment.getApplication(), "failed", MainScope(), sending, "sent", chatApi,
                listOf(TeamArtifactShareTarget(group.id, group, group.clawName, "")),
            )
            MockBackend.await { TeamArtifactShareRouteStore.peek() == null }

            // The shared artifact must be the last message of the group's history, a FILE message
            // whose URL serves the written text.
            val sent = runBlocking { chatApi.history(group.id, ConversationType.GROUP) }.last()
            assertEquals(MessageType.FILE, sent.type)
            assertEquals("# plan", URL(sent.fileMeta!!.fileUrl).readText())
            // The sending flag passed in must be false again once the send is over.
            assertEquals(false, sending.value)
        } finally {
            server.stop()
        }
    }

    @Test
    fun theSharePageListsTheChatsToPick() {
        MockBackend.start()
        MockBackend.signIn("13800000001")
        // The payload "{}" is enough here, because this test only renders the page and sends
        // nothing.
        TeamArtifactShareRouteStore.publish(TeamArtifactShareRouteState(title = "plan.md", payloadContent = "{}"))
        compose.setContent { TeamArtifactShareScreen() }
        // assertExists throws until the title node appears; runCatching turns that into a boolean
        // that waitUntil polls for up to 10 seconds.
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithText("分享：plan.md").assertExists() }.isSuccess }
        assertTrue(compose.drawScreen("team_artifact_share.png").contains("多选"))
    }
}
