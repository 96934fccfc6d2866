/*
 * A callback that returns to the previous route through RouterManager.
 */
package com.peldavo.claw.pages.facetofacegroup.view

import com.peldavo.claw.common.router.RouterManager

internal object BackNavigation : () -> Unit {
    override fun invoke() {
        RouterManager.back()
    }
}
