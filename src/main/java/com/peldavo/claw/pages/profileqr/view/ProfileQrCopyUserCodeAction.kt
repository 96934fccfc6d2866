/*
 * Click callback that captures a user code, an optional clipboard service, a context and a success
 * message, and hands all of them to copyUserCode when invoked.
 */
package com.peldavo.claw.pages.profileqr.view

import android.content.ClipboardManager
import android.content.Context

/** 复制用户码。 */
class ProfileQrCopyUserCodeAction(
    private val userCode: String,
    private val clipboardManager: ClipboardManager?,
    private val context: Context,
    private val copySuccessText: String,
) : () -> Unit {
    override fun invoke() {
        copyUserCode(userCode, clipboardManager, context, copySuccessText)
    }
}
