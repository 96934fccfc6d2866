/*
 * Confirms the scanned login through the view model. On success it unlocks scanning, shows a short
 * toast with confirmSuccessText and navigates back.
 */
package com.peldavo.claw.pages.scanlogin.view

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.UniClawToast
import com.peldavo.claw.pages.scanlogin.viewmodel.ScanLoginViewModel

internal class ConfirmScanAction(
    private val viewModel: ScanLoginViewModel,
    private val context: Context,
    private val confirmSuccessText: String,
    private val scanLockedState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Returning early while a submit is running prevents a second, overlapping confirm
        // request.
        if (viewModel.isSubmitting) {
            return
        }

        viewModel.confirmLogin(
            onSuccess = {
                scanLockedState.value = false
                UniClawToast.show(
                    context = context,
                    message = confirmSuccessText,
                    duration = Toast.LENGTH_SHORT,
                )
                RouterManager.back()
            },
        )
    }
}
