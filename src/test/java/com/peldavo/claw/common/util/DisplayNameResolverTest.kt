/*
 * Pins DisplayNameResolver's rules by example. Display names are trimmed, a phone-like nickname is
 * passed over for the next candidate, and blank candidates fall through in order to the fallback.
 * User ids are compared after trimming, prefix removal and case folding.
 */
package com.peldavo.claw.common.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DisplayNameResolverTest {

    @Test
    fun displayNameSkipsPhoneLikeNicknamesAndFallsBackInOrder() {
        assertEquals("Amy", DisplayNameResolver.resolveDisplayName(" Amy ", "C1", "u1"))
        // Digits broken by spaces still count as phone-like, so the next candidate, trimmed, is
        // used.
        assertEquals("C1", DisplayNameResolver.resolveDisplayName("138 0013 8000", " C1 ", "u1"))
        assertEquals("C1", DisplayNameResolver.resolveDisplayName("+44 20-1234-5678", "C1"))
        assertEquals("u1", DisplayNameResolver.resolveDisplayName("", "", " u1 "))
        assertEquals("?", DisplayNameResolver.resolveDisplayName(" ", fallback = "?"))
        // Short digit strings stay nicknames: 9 digits without "+", 6 digits with it.
        assertEquals("123456789", DisplayNameResolver.resolveDisplayName("123456789", "C1"))
        // With a plus sign, six digits are still not phone-like.
        assertFalse(DisplayNameResolver.isPhoneLike("+123456"))
    }

    @Test
    fun userIdsMatchAcrossPrefixesAndCase() {
        assertEquals("c2c_7", DisplayNameResolver.normalizeUserId(" user_c2c_7 "))
        // Different prefixes and letter case reduce to the same id, "abc".
        assertTrue(DisplayNameResolver.sameLogicalUserId("lobster_Abc", "user_abc"))
        // Ids that are only a prefix leave nothing to compare, and empty ids never match each
        // other.
        assertFalse(DisplayNameResolver.sameLogicalUserId("user_", "lobster_"))
        assertFalse(DisplayNameResolver.sameLogicalUserId("", ""))
        assertEquals("9", DisplayNameResolver.resolveDisplayCode(" ", "user_9"))
        // When neither id leaves a usable code, the fallback passed last is returned.
        assertEquals("-", DisplayNameResolver.resolveDisplayCode("", "c2c_", "-"))
    }
}
