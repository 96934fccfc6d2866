/*
 * Zero-argument callback object that asks RouterManager to go back when invoked.
 */
package com.peldavo.claw.pages.friendadd.view

import com.peldavo.claw.common.router.RouterManager

internal object BackAction : () -> Unit {
    override fun invoke() {
        RouterManager.back()
    }
}
