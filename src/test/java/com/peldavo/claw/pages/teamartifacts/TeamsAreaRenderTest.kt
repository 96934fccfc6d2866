/*
 * Renders two screens inside AppTheme with an Android compose rule and saves each one as an image
 * through drawScreen. MemoryScreen needs only the signed-in test app. TeamArtifactsScreen reads
 * three knowledge files for g1 from TeamArtifactsStandInServer, which is stopped in finally.
 */
package com.peldavo.claw.pages.teamartifacts

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.peldavo.claw.ComponentActivityRegistered
import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.common.ui.theme.AppTheme
import com.peldavo.claw.drawScreen
import com.peldavo.claw.pages.memory.view.MemoryScreen
import com.peldavo.claw.pages.teamartifacts.view.TeamArtifactsScreen
import com.peldavo.claw.signInTestApp
import com.peldavo.claw.stubs.TeamArtifactsStandInServer
import java.io.File
import java.net.URL
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Draws the memory page and a group's artifacts page (served by the stand-in) to target/screens. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TeamsAreaRenderTest {
    @get:Rule(order = 0) val activity = ComponentActivityRegistered()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val folder = TemporaryFolder()

    @Before
    fun setUp() {
        signInTestApp()
    }

    @Test
    fun memoryScreenRenders() {
        compose.setContent { AppTheme { MemoryScreen() } }
        compose.waitForIdle()
        // substring = true also matches the file name inside a longer text, and the memory page
        // must show it in no form.
        compose.onNodeWithText("产品需求文档 V2.0.pdf", substring = true).assertDoesNotExist()
        compose.onNodeWithText("喜欢用思维导图看报告，不喜欢长篇大论").assertExists()
        compose.activity.drawScreen("memory.png")
    }

    @Test
    fun teamArtifactsScreenRenders() {
        // Each file's text is its own path, so no two files have the same content.
        listOf("knowledge/g1/raw/reports/week1.md", "knowledge/g1/wiki/summary.md", "knowledge/g1/notes.txt")
            .forEach { File(folder.root, it).apply { parentFile!!.mkdirs() }.writeText(it) }
        val server = TeamArtifactsStandInServer(folder.root, URL(AppConfig.teamArtifactsBaseUrl).port).start()
        try {
            compose.setContent { AppTheme { TeamArtifactsScreen("g1", "group", "Team") } }
            // The wait counts the matching nodes instead of asserting on one, so it does not throw
            // while the list is still loading over HTTP.
            compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("week1.md") > 0 }
            compose.onNodeWithText("reports").assertExists()
            compose.activity.drawScreen("team-artifacts.png")
        } finally {
            server.stop()
        }
    }

    /**
     * Gives the number of nodes whose text matches, which is zero until the artifacts have
     * arrived.
     */
    private fun androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, ComponentActivity>.onAllNodesWithTextCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size
}
