/*
 * Opens the system image picker for a report. If the shared URI list already holds
 * MAX_REPORT_IMAGE_COUNT or more entries, it shows a short toast instead.
 */
package com.peldavo.claw.pages.compliance.view

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.peldavo.claw.common.ui.UniClawToast

internal class ImagePickClickAction(
    private val context: Context,
    private val maxImagesText: String,
    private val imagePickerLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
    private val imageUris: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        // The >= check also blocks picking when the list is already over the limit.
        if (readImageUris(imageUris).size >= MAX_REPORT_IMAGE_COUNT) {
            UniClawToast.show(context, maxImagesText, Toast.LENGTH_SHORT)
            return
        }
        imagePickerLauncher.launch("image/*")
    }
}
