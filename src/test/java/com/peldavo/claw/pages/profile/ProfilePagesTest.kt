/*
 * Exercises several profile-related view models against MockBackend, calling settle after each
 * asynchronous step. The tests cover profile loading, the phone and email binding flows with their
 * BIND_NEW and VERIFY_OLD steps, and the send-code cooldown. They also cover logout and clearing
 * all chat records, checked through model state, callbacks or MockApiService data. Each test signs
 * in a different phone number or email, so no two tests use the same account.
 */
package com.peldavo.claw.pages.profile

import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.MockBackend
import com.peldavo.claw.pages.MockBackend.settle
import org.junit.Before
import com.peldavo.claw.pages.profile.viewmodel.ProfileViewModel
import com.peldavo.claw.pages.profilesettings.viewmodel.BindEmailViewModel
import com.peldavo.claw.pages.profilesettings.viewmodel.BindPhoneViewModel
import com.peldavo.claw.pages.settings.viewmodel.SettingsViewModel
import com.peldavo.claw.pages.settings.viewmodel.ClearChatRecordsResult
import com.peldavo.claw.common.network.api.mock.MockApiService
import com.peldavo.claw.pages.chat.api.ChatApi
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Profile tab, phone, email, invites and logout on the mock backend (nickname and user ID: ProfileTabTest.kt). */
@RunWith(RobolectricTestRunner::class)
class ProfilePagesTest {
    @Before fun start() = MockBackend.start()

    @Test
    fun profileTabLoadsProfileTokensAndInviteLink() {
        val userId = MockBackend.signIn("13800000045")
        val model = ProfileViewModel()
        model.refresh()
        settle()
        // The loaded profile must belong to the id that signIn returned.
        assertEquals(userId, model.profile?.id)
        assertTrue(model.tokenStats != null)
        // The invite code is the user id, URL-encoded after the configured web base.
        assertEquals("${AppConfig.inviteWebBaseUrl.trimEnd('/')}/claw/register?ref=$userId", model.inviteLink)
        // The records list must be exactly the items of the loaded invite details.
        assertEquals(model.inviteDetails.items, model.inviteRecords)
        assertTrue(model.inviteRecords.isNotEmpty())
    }

    @Test
    fun phoneIsBoundAfterEmailLogin_andRebindVerifiesTheOldNumberFirst() {
        // An email login has no bound phone, so the flow must start at BIND_NEW.
        MockBackend.signIn("j48@claw.test")
        val model = BindPhoneViewModel()
        model.refresh()
        settle()
        assertEquals(BindPhoneViewModel.Step.BIND_NEW, model.step)
        // Typed with spaces; the bound number is expected later without them.
        model.updatePhone("138 0000 0048")
        var sent = false
        // The callback receives whether the code was sent.
        model.sendCode { sent = it }
        settle()
        assertTrue(sent)
        // A malformed code is refused before any request.
        model.updateCode("12")
        var result: Boolean? = null
        model.submit(onSuccess = {}, onResult = { result = it })
        // No settle before this check: result must already be false when submit returns.
        assertEquals(false, result)
        model.updateCode("000000")
        var bound = false
        model.submit(onSuccess = { bound = true })
        settle()
        assertTrue(bound)
        assertEquals("13800000048", model.currentPhone)
        // Changing it again first checks the code of the bound number: a wrong one is cleared.
        assertEquals(BindPhoneViewModel.Step.VERIFY_OLD, model.step)
        // A wrong code for the number that is already bound.
        model.updateCode("111111")
        model.submit(onSuccess = {}, onResult = { result = it })
        settle()
        assertEquals(false, result)
        assertEquals("", model.codeInput)
        model.updateCode("000000")
        model.submit(onSuccess = {}, onResult = { result = it })
        settle()
        // The correct old-number code moves the flow back to binding a new number.
        assertEquals(BindPhoneViewModel.Step.BIND_NEW, model.step)
        model.updatePhone("13900000048")
        // This overload takes no callback; success shows in the final bound state.
        model.sendCode()
        settle()
        model.updateCode("000000")
        bound = false
        model.submit(onSuccess = { bound = true })
        settle()
        assertTrue(bound)
        assertEquals("13900000048", model.currentPhone)
    }

    @Test
    fun emailIsBoundThenRebound() {
        MockBackend.signIn("13800000049")
        val model = BindEmailViewModel()
        model.refresh()
        settle()
        assertEquals(BindEmailViewModel.Step.BIND_NEW, model.step)
        model.updateEmail("not-an-email")
        var sent: Boolean? = null
        model.sendCode { sent = it }
        // Checked without settle, so an invalid address is refused before any request.
        assertEquals(false, sent)
        model.updateEmail("first@claw.test")
        model.sendCode { sent = it }
        settle()
        assertEquals(true, sent)
        model.updateCode("1234")
        var bound = false
        model.submit(onSuccess = { bound = true })
        settle()
        assertTrue(bound)
        assertEquals("first@claw.test", model.currentEmail)
        // Rebinding first keeps the old address's code, then binds the new one.
        assertEquals(BindEmailViewModel.Step.VERIFY_OLD, model.step)
        model.updateCode("5678")
        model.submit(onSuccess = {})
        // Checked without settle, so the step must change as soon as submit returns.
        assertEquals(BindEmailViewModel.Step.BIND_NEW, model.step)
        model.updateEmail("second@claw.test")
        model.updateCode("4321")
        model.submit(onSuccess = {})
        settle()
        assertEquals("second@claw.test", model.currentEmail)
    }

    @Test
    fun confirmingTheOldEmailCodeLeavesTheNewAddressFreeToGetACode() {
        val userId = MockBackend.signIn("13800000050")
        // Bound straight through MockApiService, so refresh finds an existing address and the code
        // goes to it.
        runBlocking { MockApiService.bindEmail(userId, "old50@claw.test", "1234") }
        val model = BindEmailViewModel()
        model.refresh()
        settle()
        // A code goes to the bound address, and its countdown is running.
        model.sendCode()
        settle()
        assertTrue(model.sendCodeCooldownSeconds > 0)
        model.updateCode("5678")
        model.submit(onSuccess = {})
        settle()
        // The send button for the new address is enabled only at exactly 0.
        assertEquals(0, model.sendCodeCooldownSeconds)
    }

    @Test
    fun logoutClearsTheSessionAndThenNavigates() {
        MockBackend.signIn("13800000009")
        var done = false
        // The callback must run and the session must be gone once pending work settles.
        SettingsViewModel().logout { done = true }
        settle()
        assertTrue(done)
        assertFalse(AuthState.hasSession())
    }

    /** "Clear all chat records" empties each chat's history. */
    @Test
    fun clearAllChatRecordsEmptiesTheChatHistories() {
        val userId = MockBackend.signIn("13800000052")
        // The user's first group, whose history must hold messages so that clearing it can be
        // observed.
        val group = runBlocking { MockApiService.getGroups(userId) }.first()
        // A lambda, so each call reads the history again from the backend.
        val history = { runBlocking { ChatApi().history(group.id, ConversationType.GROUP) } }
        assertTrue(history().isNotEmpty())
        var result: ClearChatRecordsResult? = null
        SettingsViewModel().clearAllChatRecords { result = it }
        settle()
        // The !! fails the test if the callback never ran; at least one chat must be cleared and
        // none may fail.
        assertTrue(result!!.clearedCount > 0 && result!!.failedCount == 0)
        assertTrue(history().isEmpty())
    }
}
