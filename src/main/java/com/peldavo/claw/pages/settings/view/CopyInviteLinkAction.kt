/*
 * Wraps the copy step as a no-argument callback object; each call forwards all five stored values
 * unchanged to copyInviteLink, including a clipboard manager that may be null.
 */
package com.peldavo.claw.pages.settings.view

import android.content.ClipboardManager
import android.content.Context
import com.peldavo.claw.pages.profile.viewmodel.ProfileViewModel

class CopyInviteLinkAction(
    private val viewModel: ProfileViewModel,
    private val context: Context,
    private val copyFailedText: String,
    private val copySuccessText: String,
    private val clipboardManager: ClipboardManager?
) : () -> Unit {
    override fun invoke() {
        copyInviteLink(viewModel, context, copyFailedText, copySuccessText, clipboardManager)
    }
}
