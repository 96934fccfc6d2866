/*
 * Checks that a keyword matches a name by its characters, its full pinyin or its initials,
 * ignoring case and surrounding spaces. It also checks that matchesAny treats a blank keyword as a
 * match and otherwise passes if any candidate matches.
 */
package com.peldavo.claw.common.util

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PinyinSearchMatcherTest {

    @Test
    fun chineseNamesMatchByTextFullPinyinAndInitials() {
        assertTrue(PinyinSearchMatcher.matches("张三丰", "三"))
        assertTrue(PinyinSearchMatcher.matches("张三丰", "zhangsan"))
        assertTrue(PinyinSearchMatcher.matches("张三丰", "ZSF"))
        // The initials of a different name must not match.
        assertFalse(PinyinSearchMatcher.matches("张三丰", "ls"))
        assertTrue(PinyinSearchMatcher.matches("Claw Team", " team "))
        // A blank name matches nothing, even a non-blank keyword.
        assertFalse(PinyinSearchMatcher.matches(" ", "a"))
    }

    @Test
    fun matchesAnyAcceptsBlankKeywordAndChecksEveryCandidate() {
        // A blank keyword matches even with no candidates, so an empty search filters nothing out.
        assertTrue(PinyinSearchMatcher.matchesAny("  "))
        assertTrue(PinyinSearchMatcher.matchesAny("ls", "张三", "李四"))
        assertFalse(PinyinSearchMatcher.matchesAny("ww", "张三", "李四"))
    }
}
