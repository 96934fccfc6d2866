/*
 * Calls sendLoginCode twice on LoginViewModel. With agreed false, no verifyTarget is set and no
 * consent is stored. With agreed true, consent is saved at once. The call must then produce a
 * VerifyTarget holding the channel, the phone, the saved pending invite code, an empty value and
 * 60, with a matching 60-second send cooldown.
 */
package com.peldavo.claw.pages.login

import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.MockBackend
import com.peldavo.claw.pages.login.viewmodel.LoginViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** No code without the terms; with them, consent is kept and the verify page is opened. */
@RunWith(RobolectricTestRunner::class)
class LoginViewModelTest {
    @Before
    fun setUp() = MockBackend.start()

    @Test
    fun aCodeIsSentOnlyAfterTheTermsAreAccepted() {
        // Saved before the model exists; it must reappear as the third field of the VerifyTarget.
        AuthState.savePendingInviteCode("INV42")
        val model = LoginViewModel()
        model.phone = "13800004444"
        model.sendLoginCode("phone", agreed = false)
        assertNull(model.verifyTarget)
        assertFalse(AuthState.hasAcceptedPrivacyAgreement())

        model.sendLoginCode("phone", agreed = true)
        // Asserted before any await, so consent is recorded synchronously, ahead of the network
        // call.
        assertTrue(AuthState.hasAcceptedPrivacyAgreement())
        MockBackend.await { model.verifyTarget != null }
        assertEquals(
            LoginViewModel.VerifyTarget("phone", "13800004444", "INV42", "", 60),
            model.verifyTarget,
        )
        // The cooldown starts at the same 60 seconds the VerifyTarget carries.
        assertEquals(60, model.sendCodeCooldownSeconds)
    }
}
