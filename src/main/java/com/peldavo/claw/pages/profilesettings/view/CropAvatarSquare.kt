package com.peldavo.claw.pages.profilesettings.view

import android.content.Context
import android.net.Uri
import com.peldavo.claw.common.image.AvatarCropper

// Crops the picked image to a square avatar using the cropper's default size
internal suspend fun cropAvatarSquare(
    context: Context,
    sourceUri: Uri
): String =
    AvatarCropper.cropToSquareAvatar(context, sourceUri)
