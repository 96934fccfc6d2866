/*
 * Wraps a copyInviteLink call in a (String) -> Unit function object, so its view model, context,
 * message texts and nullable clipboard manager travel as one callback.
 */
package com.peldavo.claw.pages.settings.view

import android.content.ClipboardManager
import android.content.Context
import com.peldavo.claw.pages.profile.viewmodel.ProfileViewModel

internal class CopyInviteLinkCallback(
    private val viewModel: ProfileViewModel,
    private val context: Context,
    private val copyFailedText: String,
    private val copySuccessText: String,
    private val clipboardManager: ClipboardManager?
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Each call forwards the constructor-captured values unchanged, including a possibly null
        // clipboard manager.
        copyInviteLink(
            viewModel,
            context,
            copyFailedText,
            copySuccessText,
            clipboardManager
        )
    }
}
