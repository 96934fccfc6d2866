/*
 * Shared action that navigates back through RouterManager whenever invoked.
 */
package com.peldavo.claw.pages.chat.view

import com.peldavo.claw.common.router.RouterManager

internal val NavigateBackAction = object : Function0<Unit> {
        override fun invoke() {
            RouterManager.back()
        }
    }
