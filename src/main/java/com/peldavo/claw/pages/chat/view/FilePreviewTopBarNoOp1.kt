/*
 * A shared callback with no arguments that has no effect when invoked.
 */
package com.peldavo.claw.pages.chat.view

internal object FilePreviewTopBarNoOp1 : () -> Unit {
    override fun invoke() = Unit
}
