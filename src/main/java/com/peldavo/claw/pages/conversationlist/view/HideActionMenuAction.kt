/*
 * Sets the action-menu visibility state to false through setShowActionMenu; calling it while the
 * menu is already hidden just writes false again.
 */
package com.peldavo.claw.pages.conversationlist.view

import androidx.compose.runtime.MutableState

internal class HideActionMenuAction(private val showActionMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setShowActionMenu(showActionMenu, false)
    }
}
