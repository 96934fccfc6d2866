/*
 * Sets the shared dialog flag that the dismiss, album and photo actions later clear.
 */
package com.peldavo.claw.pages.profilesetup.view

import androidx.compose.runtime.MutableState

// 点击头像时打开头像来源选择弹窗。
internal class ShowAvatarSourceDialogAction(
    private val showAvatarSourceDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAvatarSourceDialog.value = true
    }
}
