/*
 * Album choice: hides the source dialog, then launches the system picker for any image type.
 */
package com.peldavo.claw.pages.profilesetup.view

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

// 关闭来源弹窗后打开系统图片选择。
internal class PickAvatarFromAlbumAction(
    private val pickAvatarFromAlbumLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val showAvatarSourceDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAvatarSourceDialog.value = false
        // The picked Uri, or null, arrives at the launcher's own result callback, not here.
        pickAvatarFromAlbumLauncher.launch("image/*")
    }
}
