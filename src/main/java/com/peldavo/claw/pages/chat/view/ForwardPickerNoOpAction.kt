/*
 * Provides a shared action that does nothing when invoked.
 */
package com.peldavo.claw.pages.chat.view

internal val ForwardPickerNoOpAction = object : Function0<Unit> {
        override fun invoke() = Unit
    }
