/*
 * Runs TimeFormatter against the real clock. Zero and recent timestamps read as just now, one day
 * back reads as yesterday, and times over a year old include their year. File sizes switch units
 * at each power of 1024.
 */
package com.peldavo.claw.common.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class TimeFormatterTest {

    /**
     * One day in milliseconds: 86,400,000.
     */
    private val day = 24 * 60 * 60 * 1000L

    @Test
    fun conversationTimeIsJustNowYesterdayOrDatedWithYear() {
        val now = System.currentTimeMillis()
        // A zero timestamp must read as just now, not as a date in 1970.
        assertEquals("刚刚", TimeFormatter.formatConversationTime(0))
        assertEquals("刚刚", TimeFormatter.formatConversationTime(now - 60_000))
        assertEquals("昨天", TimeFormatter.formatConversationTime(now - day))
        // 400 days back always falls in an earlier calendar year, so the year has to be printed.
        val old = now - 400 * day
        val year = Calendar.getInstance().apply { timeInMillis = old }.get(Calendar.YEAR)
        assertTrue(TimeFormatter.formatConversationTime(old).contains(year.toString()))
        // The chat list variant fills the time into the "昨天 %1$s" resource.
        assertTrue(TimeFormatter.formatChatTime(now - day).matches(Regex("昨天 \\d{1,2}:\\d{2}")))
    }

    @Test
    fun fileSizeSwitchesUnitAtEach1024Step() {
        assertEquals("1023B", TimeFormatter.formatFileSize(1023))
        // 1536 / 1024 = 1.5, shown with one decimal; gigabytes are shown with two.
        assertEquals("1.5KB", TimeFormatter.formatFileSize(1536))
        assertEquals("5.0MB", TimeFormatter.formatFileSize(5L * 1024 * 1024))
        assertEquals("3.00GB", TimeFormatter.formatFileSize(3L * 1024 * 1024 * 1024))
    }
}
