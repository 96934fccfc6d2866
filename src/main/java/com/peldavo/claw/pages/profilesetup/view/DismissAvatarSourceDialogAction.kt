/*
 * Closes the avatar source dialog by clearing the shared flag that ShowAvatarSourceDialogAction
 * sets.
 */
package com.peldavo.claw.pages.profilesetup.view

import androidx.compose.runtime.MutableState

// 取消来源选择时只关闭弹窗。
internal class DismissAvatarSourceDialogAction(
    private val showAvatarSourceDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAvatarSourceDialog.value = false
    }
}
