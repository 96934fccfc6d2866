/*
 * Reduces a batch of detected barcodes to one payload string and hands it to the navigation
 * callback.
 */
package com.peldavo.claw.pages.friendscan.view

import com.google.mlkit.vision.barcode.common.Barcode
import com.peldavo.claw.pages.scanlogin.view.resolveBarcodePayload

internal class BarcodeResultHandler(
    private val navigateByRawPayload: (String) -> Unit,
) : (List<Barcode>) -> Unit {
    override fun invoke(barcodes: List<Barcode>) {
        val payload = resolveBarcodePayload(barcodes)
        // A null, empty or whitespace-only payload is dropped without calling the callback.
        if (!payload.isNullOrBlank()) {
            navigateByRawPayload(payload)
        }
    }
}
