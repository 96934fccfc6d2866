/*
 * Covers file preview in two parts. extractDocxParagraphs, extractXlsxSharedStrings and
 * extractXlsxSheet are called directly on literal XML. FilePreviewScreen is composed after
 * FilePreviewNav is set or consumed, since the screen takes its input from there. The screen cases
 * cover no payload, a generated DOCX zip, an HTML path that does not exist, and the open-with
 * action. The open-with action must start an activity whose data is a FileProvider content URI.
 * signInTestApp runs before each test.
 */
package com.peldavo.claw.pages.chat.view

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.peldavo.claw.ComponentActivityRegistered
import com.peldavo.claw.common.ui.theme.AppTheme
import com.peldavo.claw.drawScreen
import com.peldavo.claw.pages.chat.model.FileMeta
import com.peldavo.claw.signInTestApp
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The file preview page on local files, and the rules of its DOCX / XLSX text transforms. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FilePreviewTest {
    @get:Rule(order = 0) val activity = ComponentActivityRegistered()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * Gives each test its own directory for generated files and removes it afterwards.
     */
    @get:Rule val folder = TemporaryFolder()

    @Before
    fun setUp() {
        signInTestApp()
    }

    /**
     * Builds a zip with one entry per (path, text) pair, the text written as UTF-8 bytes; for a
     * DOCX only word/document.xml is supplied.
     */
    private fun zip(name: String, vararg entries: Pair<String, String>): File =
        folder.newFile(name).also { file ->
            ZipOutputStream(file.outputStream()).use { out ->
                entries.forEach { (path, text) -> out.putNextEntry(ZipEntry(path)); out.write(text.toByteArray()); out.closeEntry() }
            }
        }

    private fun payload(file: File, mime: String = "") =
        FilePreviewPayload(FileMeta(file.name, file.length(), "", mime), android.net.Uri.fromFile(file).toString(), mime, FilePreviewCategory.REGULAR)

    @Test
    fun docxParagraphsJoinRunsDecodeEntitiesAndDropBlanks() {
        // The first paragraph's two runs, "Hel" and "lo &amp; &#x4F60;", join into one string with
        // both references decoded, even with attributes and a w:pPr present; the whitespace-only
        // second paragraph is dropped.
        val xml = """<w:body><w:p w:rsidR="1"><w:pPr/><w:r><w:t>Hel</w:t></w:r><w:r><w:t xml:space="preserve">lo &amp; &#x4F60;</w:t></w:r></w:p>""" +
            """<w:p><w:r><w:t>   </w:t></w:r></w:p><w:p><w:r><w:t>二</w:t></w:r></w:p></w:body>"""
        assertEquals(listOf("Hello & 你", "二"), extractDocxParagraphs(xml))
    }

    @Test
    fun xlsxCellsResolveSharedInlineAndPlainValues() {
        // The first shared item is plain text; the second is made of two rich-text runs,
        // concatenated with &lt; and &gt; decoded.
        val shared = extractXlsxSharedStrings("<sst><si><t>名称</t></si><si><r><t>a</t></r><r><t>&lt;b&gt;</t></r></si></sst>")
        assertEquals(listOf("名称", "a<b>"), shared)
        // A1 (t="s", value 1) takes shared string 1, B1 takes its inline <is><t>, C1 with no type
        // keeps its <v> as is, and the valueless D1 gives "".
        val sheet = extractXlsxSheet(
            "S",
            """<row r="1"><c r="A1" t="s"><v>1</v></c><c r="B1" t="inlineStr"><is><t>x</t></is></c><c r="C1"><v>42</v></c><c r="D1"/></row>""",
            shared,
        )
        assertEquals(listOf(listOf("a<b>", "x", "42", "")), sheet.rows)
        // The file leaves empty cells out: a later cell keeps the column its reference names.
        val sparse = extractXlsxSheet("S", """<row r="2"><c r="A2"><v>1</v></c><c r="C2" t="s"><v>0</v></c></row>""", shared)
        assertEquals(listOf(listOf("1", "", "名称")), sparse.rows)
    }

    @Test
    fun withoutPayloadThePageSaysThereIsNothingToPreview() {
        // Called before composing, so no payload left pending by another test reaches the screen.
        FilePreviewNav.consume()
        compose.setContent { AppTheme { FilePreviewScreen() } }
        compose.onNodeWithText("没有可预览的文件").assertExists()
        compose.onNodeWithText("文件预览").assertExists()
    }

    @Test
    fun aLocalDocxFileIsPreviewedInTheApp() {
        val docx = zip("plan.docx", "word/document.xml" to "<w:p><w:r><w:t>第一段：计划</w:t></w:r></w:p>")
        FilePreviewNav.set(payload(docx))
        compose.setContent { AppTheme { FilePreviewScreen() } }
        // The paragraph appears only once the zip has been read, so the test waits up to 5 s for
        // it instead of asserting at once.
        compose.waitUntil(5_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("第一段：计划")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("plan.docx").assertExists()
        compose.activity.drawScreen("file-preview.png")
    }

    @Test
    fun anHtmlFileThatCannotBeReadSaysSo() {
        // The file is never created, so reading it must fail.
        FilePreviewNav.set(payload(File(folder.root, "gone.html"), "text/html"))
        compose.setContent { AppTheme { FilePreviewScreen() } }
        compose.waitUntil(5_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("文件读取失败")).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Another app gets the app's own file through its FileProvider, not by a file address. */
    @Test
    fun openingALocalFileWithTheSystemHandsOnAContentAddress() {
        // The file is placed in cacheDir, which the expected URI exposes under the "cache" path of
        // the app's FileProvider authority.
        val file = File(compose.activity.cacheDir, "notes.bin").apply { writeText("notes") }
        FilePreviewNav.set(payload(file))
        compose.setContent { AppTheme { FilePreviewScreen() } }
        compose.onNodeWithText("用其他应用打开").performClick()
        val opened = shadowOf(compose.activity).nextStartedActivity
        assertEquals("content://com.peldavo.claw.fileprovider/cache/notes.bin", opened.data.toString())
    }
}
