/*
 * Callback that steps back once through RouterManager when invoked.
 */
package com.peldavo.claw.pages.discover.view

import com.peldavo.claw.common.router.RouterManager

internal object TeamDetailBackAction : () -> Unit {
    override fun invoke() {
        RouterManager.back()
    }
}
