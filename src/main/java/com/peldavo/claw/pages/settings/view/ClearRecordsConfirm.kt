/*
 * Callable run when clearing records is confirmed. It first hides the dialog, then hands the view
 * model, progress flag, context and both result texts to clearAllChatRecords.
 */
package com.peldavo.claw.pages.settings.view

import android.content.Context
import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.settings.viewmodel.SettingsViewModel

class ClearRecordsConfirm(
    private val showClearRecordsDialog: MutableState<Boolean>,
    private val viewModel: SettingsViewModel,
    private val clearingChatRecords: MutableState<Boolean>,
    private val context: Context,
    private val clearSuccessText: String,
    private val clearFailedText: String
) : () -> Unit {
    override fun invoke() {
        // Set before clearAllChatRecords is called, so the dialog is already closed even if that
        // call throws.
        showClearRecordsDialog.value = false
        clearAllChatRecords(
            viewModel = viewModel,
            clearingChatRecords = clearingChatRecords,
            context = context,
            clearSuccessText = clearSuccessText,
            clearFailedText = clearFailedText
        )
    }
}
