/*
 * Parameterless callback that performs router back navigation on each invocation.
 */
package com.peldavo.claw.pages.conversationsearch.view

import com.peldavo.claw.common.router.RouterManager

internal object BackAction : Function0<Unit> {

    override fun invoke() = RouterManager.back()
}
