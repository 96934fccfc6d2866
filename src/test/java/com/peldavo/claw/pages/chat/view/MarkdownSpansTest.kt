/*
 * Checks the spans that buildMessageMarkwon and highlightMentions add to chat text. In a two-level
 * bullet list, SizedBulletListItemSpan is filled on the outer item and hollow on the inner one.
 * Inline code carries ChatInlineCodeTextColor. highlightMentions puts a MentionChipSpan only on a
 * name from the self set and gives a name from the other set just the passed colour.
 */
package com.peldavo.claw.pages.chat.view

import android.text.Spanned
import android.text.style.ForegroundColorSpan
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.graphics.toArgb
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The spans the chat's markdown (through markwon) puts on bullets, inline code and @mentions. */
@RunWith(RobolectricTestRunner::class)
class MarkdownSpansTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun bulletsAreSizedByLevelAndInlineCodeIsColoured() {
        // The second item is indented two spaces under the first, which makes it a nested,
        // second-level item.
        val spanned = buildMessageMarkwon(context, 0xFF0000FF.toInt()).toMarkdown("- 一\n  - 二\n\n用 `code` 吧") as Spanned
        val bullets = spanned.getSpans(0, spanned.length, SizedBulletListItemSpan::class.java)
        // Sorting by start offset puts the outer item first, so the list reads outer then inner.
        assertEquals(listOf(true, false), bullets.sortedBy { spanned.getSpanStart(it) }.map { it.isFilled })
        val codeStart = spanned.indexOf("code")
        // Only the inline-code colour has to be among the colour spans covering the four
        // characters of "code"; other colour spans there do not fail the check.
        val colours = spanned.getSpans(codeStart, codeStart + 4, ForegroundColorSpan::class.java).map { it.foregroundColor }
        assertTrue(colours.contains(ChatInlineCodeTextColor.toArgb()))
    }

    @Test
    fun selfMentionsGetAChipOthersOnlyAColour() {
        // "我" is in the self set and "小明" in the other set, so only the mention at offset 0 should
        // become a chip.
        val text = highlightMentions(
            "@我 和 @小明 看看", 0xFF00AA00.toInt(), setOf("我"), setOf("小明"),
            0xFFFFFFFF.toInt(), 0xFF07C160.toInt(), 6, 2, 8,
        ) as Spanned
        val chips = text.getSpans(0, text.length, MentionChipSpan::class.java)
        assertEquals(listOf(0), chips.map { text.getSpanStart(it) })
        val other = text.indexOf("@小明")
        // other + 3 spans the "@" and the two-character name.
        assertEquals(0, text.getSpans(other, other + 3, MentionChipSpan::class.java).size)
        assertEquals(listOf(0xFF00AA00.toInt()), text.getSpans(other, other + 3, ForegroundColorSpan::class.java).map { it.foregroundColor })
    }
}
