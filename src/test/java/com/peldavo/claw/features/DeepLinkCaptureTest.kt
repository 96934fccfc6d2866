/*
 * Feeds VIEW intents to the two deep-link parsers and checks what each leaves in AuthState. A link
 * from an unaccepted host, or one missing its required parameter, returns false and stores
 * nothing. Accepted web and custom-scheme links return true with URL-decoded query values, and a
 * later capture replaces the earlier one. The first assertions of each test expect AuthState to be
 * empty, and nothing here clears it.
 */
package com.peldavo.claw.features

import android.content.Intent
import android.net.Uri
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.features.auth.PendingGroupInvite
import com.peldavo.claw.features.groupinvite.GroupInviteDeepLink
import com.peldavo.claw.features.invite.InviteRegistrationDeepLink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeepLinkCaptureTest {
    private fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link))

    @Test
    fun groupInviteLinkIsCapturedIntoAuthState() {
        // This host is not one the parser accepts, so nothing is captured.
        assertFalse(GroupInviteDeepLink.captureFromIntent(view("https://evil.example/claw/join?ref=u1&groupId=g1")))
        assertNull(AuthState.pendingGroupInvite())

        assertTrue(GroupInviteDeepLink.captureFromIntent(view("https://www.invite-web.example/claw/join?ref=u%201&groupId=g1&invite_id=i9")))
        // The %20 in ref decodes to a space; the fields are group id, ref and invite id.
        assertEquals(PendingGroupInvite("g1", "u 1", "i9"), AuthState.pendingGroupInvite())
        assertTrue(GroupInviteDeepLink.captureFromIntent(view("uniclaw://group-invite?ref=u2&groupId=g2")))
        // Without invite_id, the third field takes the ref value.
        assertEquals(PendingGroupInvite("g2", "u2", "u2"), AuthState.pendingGroupInvite())
    }

    @Test
    fun inviteLinkIsCapturedIntoAuthState() {
        // There is neither a code nor a ref parameter, so nothing is captured and the code stays
        // empty.
        assertFalse(InviteRegistrationDeepLink.captureFromIntent(view("uniclaw://invite")))
        assertEquals("", AuthState.pendingInviteCode())

        // The code sits in a query inside the # fragment and is still found and decoded.
        assertTrue(InviteRegistrationDeepLink.captureFromIntent(view("https://www.site-c.example/claw/register#/login-new?code=AB%2012")))
        assertEquals("AB 12", AuthState.pendingInviteCode())
        assertTrue(InviteRegistrationDeepLink.captureFromIntent(view("uniclaw://invite?ref=R7")))
        // A ref parameter also serves as the invite code.
        assertEquals("R7", AuthState.pendingInviteCode())
    }
}
