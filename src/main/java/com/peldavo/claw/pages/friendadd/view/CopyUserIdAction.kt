/*
 * Zero-argument callback that puts the id on the clipboard and then shows a success toast; both
 * steps are skipped for the placeholder id.
 */
package com.peldavo.claw.pages.friendadd.view

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import com.peldavo.claw.common.ui.UniClawToast

internal class CopyUserIdAction(
    private val myId: String,
    private val clipboardManager: ClipboardManager?,
    private val context: Context,
    private val copySuccessText: String,
) : () -> Unit {
    override fun invoke() {
        // "-" stands for a missing id, so there is nothing to copy
        if (myId == "-") return
        // With a null clipboard manager nothing is copied, yet the toast below still reports
        // success.
        clipboardManager?.setPrimaryClip(ClipData.newPlainText("user_id", myId))
        UniClawToast.show(context, copySuccessText, 0)
    }
}
