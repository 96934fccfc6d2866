/*
 * Callback that steps back once through RouterManager when invoked.
 */
package com.peldavo.claw.pages.discover.view

import com.peldavo.claw.common.router.RouterManager

private object TeamDetailNavBackAction : () -> Unit {
    override fun invoke() {
        RouterManager.back()
    }
}
