/*
 * Stateless singleton callback that navigates back through RouterManager each time it is invoked.
 */
package com.peldavo.claw.pages.adoptclaw.view

import com.peldavo.claw.common.router.RouterManager

internal object AdoptClawBackAction : () -> Unit {
    override fun invoke() {
        RouterManager.back()
    }
}
