/*
 * Wraps a return to the previous route as a plain function value.
 */
package com.peldavo.claw.pages.settings.view

import com.peldavo.claw.common.router.RouterManager

internal object NavigateBack : () -> Unit {
    override fun invoke() {
        RouterManager.back()
    }
}
