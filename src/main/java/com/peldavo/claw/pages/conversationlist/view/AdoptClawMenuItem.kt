/*
 * Adopt menu action: clears the shared menu visibility flag, then navigates to the adopt page by
 * its plain route.
 */
package com.peldavo.claw.pages.conversationlist.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.common.router.RouterManager

internal class AdoptClawMenuItem(private val showActionMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showActionMenu.value = false
        RouterManager.navigate("pages/adoptclaw")
    }
}
