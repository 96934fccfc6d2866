/*
 * Does the same copy as ProfileCopyInviteLinkAction, but as a callback that takes a String.
 */
package com.peldavo.claw.pages.profile.view

import android.content.ClipboardManager
import android.content.Context
import com.peldavo.claw.pages.profile.viewmodel.ProfileViewModel

internal class ProfileCopyInviteLinkFromShareAction(
    private val viewModel: ProfileViewModel,
    private val context: Context,
    private val copyFailedText: String,
    private val copySuccessText: String,
    private val clipboardManager: ClipboardManager?,
): Function1<String, Unit> {
    /**
     * The String argument is ignored, so only the values captured at construction reach
     * copyInviteLink, whatever text the caller passes.
     */
    override fun invoke(it: String) {
        copyInviteLink(viewModel, context, copyFailedText, copySuccessText, clipboardManager)
    }
}
