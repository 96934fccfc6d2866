/*
 * Adapts a Kotlin lambda to the Play services OnSuccessListener, passing each ML Kit barcode
 * result list straight through.
 */
package com.peldavo.claw.pages.scanlogin.view

import com.google.android.gms.tasks.OnSuccessListener
import com.google.mlkit.vision.barcode.common.Barcode

private class ScanLoginOnSuccessListener(
    private val onSuccess: (List<Barcode>) -> Unit,
) : OnSuccessListener<List<Barcode>> {
    override fun onSuccess(result: List<Barcode>) {
        onSuccess.invoke(result)
    }
}
