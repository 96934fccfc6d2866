/*
 * Singleton no-argument callback that pops the current route through RouterManager when invoked.
 */
package com.peldavo.claw.pages.profileqr.view

import com.peldavo.claw.common.router.RouterManager

/** QR 页面返回按钮（用户资料页）。 */
object ProfileQrBackAction : () -> Unit {
    override fun invoke() {
        RouterManager.back()
    }
}
