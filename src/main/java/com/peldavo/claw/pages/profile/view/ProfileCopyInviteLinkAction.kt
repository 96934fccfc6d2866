/*
 * Turns the shared copyInviteLink helper into a no-argument click handler. It captures the view
 * model, context, both toast texts and the optional clipboard when it is built.
 */
package com.peldavo.claw.pages.profile.view

import android.content.ClipboardManager
import android.content.Context
import com.peldavo.claw.pages.profile.viewmodel.ProfileViewModel

internal class ProfileCopyInviteLinkAction(
    private val viewModel: ProfileViewModel,
    private val context: Context,
    private val copyFailedText: String,
    private val copySuccessText: String,
    private val clipboardManager: ClipboardManager?,
): () -> Unit {
    override fun invoke() {
        // All work is delegated, and a null clipboardManager is passed through unchanged.
        copyInviteLink(viewModel, context, copyFailedText, copySuccessText, clipboardManager)
    }
}
