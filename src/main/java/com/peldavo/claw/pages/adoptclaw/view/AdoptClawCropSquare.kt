/*
 * Delegates to AvatarCropper.cropToSquareAvatar and returns the cropper's string result for the
 * source image URI.
 */
package com.peldavo.claw.pages.adoptclaw.view

import android.content.Context
import android.net.Uri
import com.peldavo.claw.common.image.AvatarCropper

internal fun cropSquareAvatar(
    context: Context,
    sourceUri: Uri,
): String = AvatarCropper.cropToSquareAvatar(context, sourceUri)
