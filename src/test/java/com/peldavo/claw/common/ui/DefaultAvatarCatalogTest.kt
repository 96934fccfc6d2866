/*
 * Checks how DefaultAvatarCatalog maps a seed string to a default avatar token and drawable. The
 * choice is stable for each seed, the token resolves to the same drawable, and the empty seed, a
 * blank seed and the extreme-hash seed all land on the first avatar. Old token numbers up to 16
 * still resolve while 17 does not. The 14 built-in avatars are rendered to check that their centre
 * colours are all different.
 */
package com.peldavo.claw.common.ui

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.core.content.ContextCompat
import androidx.test.core.app.ApplicationProvider
import com.peldavo.claw.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DefaultAvatarCatalogTest {

    @Test
    fun seedPicksOneStableAvatarWhoseTokenResolvesToTheSameImage() {
        // "polygenelubricants" hashes to Int.MIN_VALUE, the one hash that clearing the sign bit cannot fix.
        for (seed in listOf("alice", "bob@example.com", "polygenelubricants", "")) {
            val token = DefaultAvatarCatalog.defaultUserToken(seed)
            // The seed is passed as the assertion message, so a failure names the seed that broke.
            assertEquals(seed, DefaultAvatarCatalog.defaultUserDrawable(seed), DefaultAvatarCatalog.resolveDrawable(token))
            assertEquals(token, DefaultAvatarCatalog.defaultUserToken(seed))
        }
        assertEquals("avatar_user_random_01", DefaultAvatarCatalog.defaultUserToken(""))
        assertEquals("avatar_user_random_01", DefaultAvatarCatalog.defaultUserToken("polygenelubricants"))
        assertEquals("avatar_lobster_random_01", DefaultAvatarCatalog.defaultLobsterToken(" "))
    }

    @Test
    fun legacyTokensStillResolveAndUnknownOnesDoNot() {
        assertEquals(R.drawable.avatar_user_random_01, DefaultAvatarCatalog.resolveDrawable(" avatar_user_random_08 "))
        assertEquals(R.drawable.avatar_user_random_02, DefaultAvatarCatalog.resolveDrawable("avatar_user_random_16"))
        assertNull(DefaultAvatarCatalog.resolveDrawable("avatar_user_random_17"))
        assertNull(DefaultAvatarCatalog.resolveDrawable("https://cdn.test/a.png"))
    }

    @Test
    fun everyBuiltInAvatarShowsItsOwnColour() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val tokens = DefaultAvatarCatalog.profileSetupUserTokens() + DefaultAvatarCatalog.agentSetupTokens()
        val colours = tokens.map { token ->
            val drawable = ContextCompat.getDrawable(context, DefaultAvatarCatalog.resolveDrawable(token)!!)!!
            val bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)
            drawable.setBounds(0, 0, 16, 16)
            drawable.draw(Canvas(bitmap))
            // Each avatar is compared by the centre pixel of a 16x16 render.
            bitmap.getPixel(8, 8)
        }
        assertEquals(14, tokens.size)
        // Fourteen distinct colours for fourteen tokens means no two avatars share a centre
        // colour; on failure the message lists every colour in hex.
        assertEquals(colours.joinToString { Integer.toHexString(it) }, 14, colours.toSet().size)
    }
}
