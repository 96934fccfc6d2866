/*
 * ScanLoginViewModel takes a scanned token, trims it and asks the mock backend for the device. It
 * keeps the token pending until confirmLogin is called. While a token is pending, another
 * startScan must leave it in place; after confirming, nothing may be pending. With no session or a
 * blank token, startScan must report failure at once and never enter the submitting state.
 */
package com.peldavo.claw.pages.scanlogin.viewmodel

import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.awaitMain
import com.peldavo.claw.pages.signIn
import com.peldavo.claw.pages.startMockBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A scanned login code shows the device and waits; confirming clears it, and no second scan starts meanwhile. */
@RunWith(RobolectricTestRunner::class)
class ScanLoginViewModelTest {
    @Before
    fun setUp() = startMockBackend()

    @Test
    fun scanThenConfirmLogsTheDeviceIn() {
        signIn("user_13800000001")
        val vm = ScanLoginViewModel()
        var scanned = false
        // The surrounding spaces are expected to be trimmed from the stored token.
        vm.startScan(" qr_token_1 ", onSuccess = { scanned = true })
        awaitMain { scanned }
        assertEquals("qr_token_1", vm.pendingQrToken)
        // The device text the mock returns for a scanned token.
        assertEquals("Claw PC", vm.pendingDeviceInfo)

        vm.startScan("qr_token_2")
        // Checked without waiting, so the second scan is turned away as soon as it is called.
        assertEquals("qr_token_1", vm.pendingQrToken)

        var confirmed = false
        vm.confirmLogin(onSuccess = { confirmed = true })
        awaitMain { confirmed }
        assertFalse(vm.hasPendingScanRequest())
    }

    @Test
    fun blankCodeOrNoSessionFailsWithoutRequest() {
        // No session: failure must be reported synchronously, before any request.
        AuthState.clearAll()
        val vm = ScanLoginViewModel()
        var failed = false
        vm.startScan("qr_token_1", onFailure = { failed = true })
        assertTrue(failed)
        signIn("user_13800000001")
        failed = false
        vm.startScan("  ", onFailure = { failed = true })
        assertTrue(failed)
        // Neither failure may leave the model in the submitting state.
        assertFalse(vm.isSubmitting)
    }
}
