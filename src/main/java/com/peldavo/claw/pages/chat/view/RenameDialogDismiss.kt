/*
 * When invoked, closes the rename dialog by setting showRenameDialog to false, serving as a
 * callback.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.MutableState

    internal class RenameDialogDismiss(
        private val showRenameDialog: MutableState<Boolean>,
    ) : Function0<Unit> {
        override fun invoke() {
            this.showRenameDialog.value = false
        }
    }
