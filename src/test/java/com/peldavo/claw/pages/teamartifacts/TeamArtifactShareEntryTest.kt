/*
 * Goes through the whole app. One knowledge file for g1 is written to a temporary folder and
 * served by TeamArtifactsStandInServer, and the user signs in on MockBackend. The inherited start
 * and await then open home and the team artifacts route for g1. Tapping 分享 on the file's row must
 * open the share route, and the state published to TeamArtifactShareRouteStore is parsed and its
 * file fetched back from the server.
 */
package com.peldavo.claw.pages.teamartifacts

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.peldavo.claw.MainActivityTest
import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.MockBackend
import com.peldavo.claw.pages.chat.model.parseArtifactSharePayload
import com.peldavo.claw.pages.teamartifacts.view.TeamArtifactShareRouteStore
import com.peldavo.claw.stubs.TeamArtifactsStandInServer
import com.peldavo.claw.windowTexts
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Through MainActivity: an artifact row's share button opens the share page with that artifact. */
class TeamArtifactShareEntryTest : MainActivityTest() {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun shareOnAnArtifactRowOpensTheSharePageWithIt() {
        File(folder.root, "knowledge/g1/notes.txt").apply { parentFile!!.mkdirs() }.writeText("notes")
        // The port comes from AppConfig.teamArtifactsBaseUrl, so the app's requests reach this
        // server; finally stops it even when an await fails.
        val server = TeamArtifactsStandInServer(folder.root, URL(AppConfig.teamArtifactsBaseUrl).port).start()
        try {
            MockBackend.signIn("13800004444")
            AuthState.saveGuideCompleted(true) // home opens no new-user guide over the artifacts page
            start()
            await { RouterManager.currentRoute() == "pages/conversationlist" }
            RouterManager.navigate("pages/chat/team-artifacts/g1/group/Team?rawConversationId=GROUPg1")
            await { Thread.sleep(5); "notes.txt" in windowTexts() } // the artifacts come over HTTP: give it real time too
            // onNodeWithText needs exactly one match, and the single file gives a single 分享
            // button.
            compose.onNodeWithText("分享").performClick()
            await { RouterManager.currentRoute() == "pages/chat/team-artifacts/share" && "分享：notes.txt" in windowTexts() }
            val shared = parseArtifactSharePayload(TeamArtifactShareRouteStore.peek()!!.payloadContent)!!
            assertEquals("notes" to "g1", URL(shared.fileUrl).readText() to shared.sourceConversationId)
        } finally {
            server.stop()
        }
    }
}
