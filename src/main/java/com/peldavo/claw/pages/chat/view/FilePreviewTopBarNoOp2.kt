/*
 * A shared no-argument callback whose invocation does nothing at all.
 */
package com.peldavo.claw.pages.chat.view

internal object FilePreviewTopBarNoOp2 : () -> Unit {
    override fun invoke() = Unit
}
