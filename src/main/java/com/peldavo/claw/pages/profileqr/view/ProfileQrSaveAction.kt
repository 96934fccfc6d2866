/*
 * Click callback that passes the captured payload to saveQrToAlbum and reports the Boolean result
 * to the user in a toast built from a string resource.
 */
package com.peldavo.claw.pages.profileqr.view

import android.content.Context

import com.peldavo.claw.R
import com.peldavo.claw.common.ui.UniClawToast

/** QR 页保存二维码到相册，并 Toast 提示结果。 */
class ProfileQrSaveAction(
    private val context: Context,
    private val payload: String,
) : () -> Unit {
    override fun invoke() {
        // The save runs on the calling thread before the toast is shown, and its result alone
        // picks between the success and failure strings.
        val success = saveQrToAlbum(context, payload)
        UniClawToast.show(
            context,
            context.getString(
                if (success) {
                    R.string.pages_profile_qr_save_success
                } else {
                    R.string.pages_profile_qr_save_failed
                },
            ),
            0,
        )
    }
}
