/*
 * Turns an attachment action id into a picker launch, a camera capture or a pending-feature
 * notice, after first signalling the input to dismiss. "album" opens the system photo picker for
 * images and videos. "file" opens a document picker that accepts any MIME type. "camera" hands
 * both capture launchers and the pending capture state to launchCapture, with IMAGE as the type.
 */
package com.peldavo.claw.pages.chat.view

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.chat.model.MessageType
import com.peldavo.claw.pages.chat.viewmodel.ChatViewModel

internal class ChatAttachmentActionHandler(
    private val pickAlbumLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val pickFileLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val viewModel: ChatViewModel,
    private val dismissInputSignal: MutableState<Int>,
    private val context: Context,
    private val takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val captureVideoLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val pendingCaptureUri: MutableState<Uri?>,
    private val pendingCaptureType: MutableState<MessageType?>,
    private val showCameraPermissionDisclosure: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(actionId: String) {
        // Incrementing a counter rather than setting a flag gives every tap a new value, so
        // observers of the signal see a change even when the same action repeats.
        dismissInputSignal.value = dismissInputSignal.value + 1
        // Any other id, including an empty one, falls through to notifyFeaturePending, and no
        // launcher is started.
        when (actionId) {
            "album" -> pickAlbumLauncher.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)
            )
            "file" -> pickFileLauncher.launch(arrayOf("*/*"))
            "camera" -> launchCapture(
                context,
                takePictureLauncher,
                captureVideoLauncher,
                viewModel,
                pendingCaptureUri,
                pendingCaptureType,
                showCameraPermissionDisclosure,
                MessageType.IMAGE,
            )
            else -> viewModel.notifyFeaturePending()
        }
    }
}
