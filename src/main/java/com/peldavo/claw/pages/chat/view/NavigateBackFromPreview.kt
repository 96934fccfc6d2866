/*
 * A callback that navigates back once by calling RouterManager.
 */
package com.peldavo.claw.pages.chat.view

import com.peldavo.claw.common.router.RouterManager

internal object NavigateBackFromPreview : () -> Unit {
    override fun invoke() = RouterManager.back()
}
