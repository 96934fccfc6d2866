/*
 * Stateless singleton click handler that only calls RouterManager.back() when invoked.
 */
package com.peldavo.claw.pages.frienddetail.view

import com.peldavo.claw.common.router.RouterManager

internal object BackClickAction : () -> Unit {
    override fun invoke() = RouterManager.back()
}
