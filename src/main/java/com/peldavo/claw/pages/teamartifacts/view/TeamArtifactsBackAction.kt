/*
 * Back-navigation callback that delegates to RouterManager.back.
 */
package com.peldavo.claw.pages.teamartifacts.view

import com.peldavo.claw.common.router.RouterManager

internal object TeamArtifactsBackAction : () -> Unit {
    override fun invoke() {
        RouterManager.back()
    }
}
