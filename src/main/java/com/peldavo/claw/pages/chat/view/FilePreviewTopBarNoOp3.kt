/*
 * A shared callback taking no arguments and doing nothing when called.
 */
package com.peldavo.claw.pages.chat.view

internal object FilePreviewTopBarNoOp3 : () -> Unit {
    override fun invoke() = Unit
}
