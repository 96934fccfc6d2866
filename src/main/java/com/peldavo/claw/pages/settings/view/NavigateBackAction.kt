/*
 * Singleton callback that calls RouterManager.back() each time it is invoked.
 */
package com.peldavo.claw.pages.settings.view

import com.peldavo.claw.common.router.RouterManager

internal object NavigateBackAction : () -> Unit {
    override fun invoke() {
        RouterManager.back()
    }
}
