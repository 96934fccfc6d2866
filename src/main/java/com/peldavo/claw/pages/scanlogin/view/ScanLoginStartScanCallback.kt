package com.peldavo.claw.pages.scanlogin.view

import androidx.compose.runtime.MutableState

internal class ScanLoginStartScanCallback(
    private val scanFailedText: String,
    private val scanLocked: MutableState<Boolean>,
    private val scanError: MutableState<String>,
) : (Boolean) -> Unit {
    override fun invoke(failed: Boolean) {
        // The lock is cleared on every outcome, failed or not, so scanning can start again.
        scanLocked.value = false
        // Only show the generic failure text when no more specific error is already set.
        if (failed && scanError.value.isBlank()) {
            scanError.value = scanFailedText
        }
    }
}
