/*
 * Launches the content picker limited to image types. The chosen Uri, or null, reaches the
 * launcher's callback.
 */
package com.peldavo.claw.pages.scanlogin.view

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

private class PickImageAction(
    private val pickImageLauncher: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
    override fun invoke() {
        pickImageLauncher.launch("image/*")
    }
}
