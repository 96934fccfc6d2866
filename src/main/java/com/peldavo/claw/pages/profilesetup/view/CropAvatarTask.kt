/*
 * Captures a context and image URI; invoking it runs AvatarCropper's square crop and returns the
 * resulting string.
 */
package com.peldavo.claw.pages.profilesetup.view

import android.content.Context
import android.net.Uri
import com.peldavo.claw.common.image.AvatarCropper

// 按默认规格把来源图片裁切为方形头像。
internal class CropAvatarTask(
    private val context: Context,
    private val sourceUri: Uri
) {
    operator fun invoke(): String = AvatarCropper.cropToSquareAvatar(context, sourceUri)
}
