/*
 * Opens the share sheet only when the view model holds an invite link. When the link is blank it
 * shows the copy-failed toast and leaves the sheet closed.
 */
package com.peldavo.claw.pages.profile.view

import android.content.Context
import androidx.compose.runtime.MutableState
import com.peldavo.claw.common.ui.UniClawToast
import com.peldavo.claw.pages.profile.viewmodel.ProfileViewModel

internal class ProfileShareSheetOpenAction(
    private val viewModel: ProfileViewModel,
    private val context: Context,
    private val copyFailedText: String,
    private val showShareSheet: MutableState<Boolean>,
): () -> Unit {
    override fun invoke() {
        // A link made only of spaces, such as "  ", counts as absent, so the sheet never opens
        // with nothing to share.
        if (viewModel.inviteLink.trim().isBlank()) {
            UniClawToast.show(context, copyFailedText, 0)
            return
        }
        showShareSheet.value = true
    }
}
