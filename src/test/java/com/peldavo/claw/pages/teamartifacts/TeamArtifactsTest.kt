/*
 * Tests TeamArtifactsApi, TeamArtifactsViewModel and buildArtifactTreeRows against
 * TeamArtifactsStandInServer serving a temporary folder. setUp signs in and writes one group
 * deliverable and three knowledge files for g1. Each test starts the server itself, and tearDown
 * stops whatever is still set in the server field. For that reason, a test that stops the server
 * early also nulls the field. The view model loads asynchronously, so awaitLoad is called before
 * its results are read.
 */
package com.peldavo.claw.pages.teamartifacts

import android.os.Looper
import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.common.storage.ApiCacheManager
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.teamartifacts.api.TeamArtifactsApi
import com.peldavo.claw.pages.teamartifacts.model.TeamArtifactType
import com.peldavo.claw.pages.teamartifacts.model.UnifiedArtifactSectionKind
import com.peldavo.claw.pages.teamartifacts.view.ArtifactTreeRowUi
import com.peldavo.claw.pages.teamartifacts.view.VisibleArtifactSpace
import com.peldavo.claw.pages.teamartifacts.view.buildArtifactTreeRows
import com.peldavo.claw.pages.teamartifacts.viewmodel.TeamArtifactsViewModel
import com.peldavo.claw.signInTestApp
import com.peldavo.claw.stubs.TeamArtifactsStandInServer
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A conversation's deliverables and knowledge tree, fetched from the team artifacts server (the stand-in). */
@RunWith(RobolectricTestRunner::class)
class TeamArtifactsTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Nullable, so that tearDown skips a server that was never started or was already stopped.
     */
    private var server: TeamArtifactsStandInServer? = null

    @Before
    fun setUp() {
        signInTestApp()
        // The files are one deliverable for group g1 and three knowledge files: one under
        // raw/reports, one under wiki and one at the root of g1.
        put("deliverables/group/g1/plan.md", "# plan")
        put("knowledge/g1/raw/reports/week1.md", "week one")
        put("knowledge/g1/wiki/summary.md", "summary")
        put("knowledge/g1/notes.txt", "notes")
    }

    @After
    fun tearDown() {
        server?.stop()
    }

    /**
     * Creates missing parent folders first; writeText replaces a file that already exists.
     */
    private fun put(path: String, text: String) = File(folder.root, path).apply { parentFile!!.mkdirs() }.writeText(text)

    private fun startServer() {
        server = TeamArtifactsStandInServer(folder.root, URL(AppConfig.teamArtifactsBaseUrl).port).start()
    }

    @Test
    fun deliverablesAndTheKnowledgeTreeOfAGroup() = runBlocking {
        startServer()
        val api = TeamArtifactsApi()
        // The id GROUP_g1 with type GROUP must resolve to deliverables/group/g1, whose only file
        // is plan.md.
        val group = api.listArtifacts("GROUP_g1", ConversationType.GROUP)
        assertEquals(listOf("plan.md"), group.items.map { it.name })
        assertEquals(TeamArtifactType.MARKDOWN, group.items.single().type)
        assertEquals("# plan", URL(group.items.single().fileUrl).readText())

        // Folders become categories; "raw" and "wiki" folders mark the section instead.
        val space = api.getUnifiedArtifactSpace("g1", ConversationType.GROUP, conversationTitle = "Team")
        val byName = space.files.associateBy { it.name }
        // The unified space is built from the knowledge tree alone: it holds the three knowledge
        // files and not plan.md.
        assertEquals(setOf("week1.md", "summary.md", "notes.txt"), byName.keys)
        // For raw/reports/week1.md that leaves the single category reports.
        assertEquals(listOf("reports"), byName.getValue("week1.md").categories)
        assertEquals(UnifiedArtifactSectionKind.WIKI, byName.getValue("summary.md").section)
        assertEquals("week one", URL(byName.getValue("week1.md").fileUrl).readText())
    }

    @Test
    fun theViewModelFallsBackToTheKnowledgeTreeAndEndsLoadingWhenTheServerIsDown() {
        startServer()
        val model = TeamArtifactsViewModel()
        model.bindConversation("g1", ConversationType.GROUP, "Team")
        awaitLoad(model)
        // Deliverables win: the group's one deliverable fills the group root.
        assertEquals(listOf("plan.md"), model.unifiedFiles.map { it.name })

        // With the deliverables folder gone, the next model can only fill its files from the
        // knowledge tree.
        folder.root.resolve("deliverables").deleteRecursively()
        // Cleared so that no answer stored by the loads above is reused by the next model.
        ApiCacheManager.clearAll()
        val knowledgeOnly = TeamArtifactsViewModel()
        knowledgeOnly.bindConversation("g1", ConversationType.GROUP, "Team")
        awaitLoad(knowledgeOnly)
        // Three is the number of knowledge files written in setUp.
        assertEquals(3, knowledgeOnly.unifiedFiles.size)

        // Set to null after stopping, so tearDown does not stop the server a second time.
        server!!.stop()
        server = null
        val offline = TeamArtifactsViewModel()
        // With the server down, the load must still end, which awaitLoad asserts, and leave no
        // files.
        offline.bindConversation("g2", ConversationType.GROUP, "Other")
        awaitLoad(offline)
        assertTrue(offline.unifiedFiles.isEmpty())
    }

    @Test
    fun treeRowsNestByCategoryAndACollapsedFolderHidesItsRows() {
        startServer()
        val space = runBlocking { TeamArtifactsApi().getUnifiedArtifactSpace("g1", ConversationType.GROUP) }
        val visible = VisibleArtifactSpace(space.roots, space.files)
        // The second argument holds the keys of collapsed folders, and an empty set collapses
        // none.
        val rows = buildArtifactTreeRows(visible, emptySet(), "personal", "group")
        val week = rows.filterIsInstance<ArtifactTreeRowUi.File>().single { it.file.name == "week1.md" }
        assertEquals(2, week.depth)
        val reports = rows.filterIsInstance<ArtifactTreeRowUi.Folder>().first { it.title == "reports" }
        val collapsed = buildArtifactTreeRows(visible, setOf(reports.key), "personal", "group")
        // Collapsing reports hides its file, while notes.txt, which lies outside that folder,
        // keeps its row.
        assertTrue(collapsed.none { it is ArtifactTreeRowUi.File && it.file.name == "week1.md" })
        assertTrue(collapsed.any { it is ArtifactTreeRowUi.File && it.file.name == "notes.txt" })
    }

    /**
     * Polls for up to 10 seconds. Each pass runs the main looper's pending tasks, then sleeps 20
     * ms so that work on other threads, such as the HTTP calls, can post its results. On timeout
     * the assertion fails with its message.
     */
    private fun awaitLoad(model: TeamArtifactsViewModel) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!model.hasCompletedInitialLoad && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("load did not finish", model.hasCompletedInitialLoad)
    }
}
