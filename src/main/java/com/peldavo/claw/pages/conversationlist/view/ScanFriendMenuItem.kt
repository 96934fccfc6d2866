/*
 * Scan menu action: hides the shared action menu, then navigates to the friend scan page.
 */
package com.peldavo.claw.pages.conversationlist.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.common.router.RouterManager

internal class ScanFriendMenuItem(private val showActionMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showActionMenu.value = false
        RouterManager.navigate("pages/friend/scan")
    }
}
