/*
 * A callback that performs one back navigation through RouterManager.
 */
package com.peldavo.claw.pages.chat.view

import com.peldavo.claw.common.router.RouterManager

internal object NavigateBack : () -> Unit {
    override fun invoke() = RouterManager.back()
}
