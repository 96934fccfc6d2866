/*
 * Callback object that navigates back through RouterManager when invoked.
 */
package com.peldavo.claw.pages.chatsearch.view

import com.peldavo.claw.common.router.RouterManager

object ChatSearchBackClick : () -> Unit {
    override fun invoke() = RouterManager.back()
}
