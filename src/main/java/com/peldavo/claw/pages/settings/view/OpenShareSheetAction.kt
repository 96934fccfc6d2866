/*
 * Wraps the share step as a no-argument callback object; each call passes the view model, context,
 * failure text and share-sheet flag to openShareSheet unchanged.
 */
package com.peldavo.claw.pages.settings.view

import android.content.Context
import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.profile.viewmodel.ProfileViewModel

class OpenShareSheetAction(
    private val viewModel: ProfileViewModel,
    private val context: Context,
    private val copyFailedText: String,
    private val showShareSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        openShareSheet(viewModel, context, copyFailedText, showShareSheet)
    }
}
