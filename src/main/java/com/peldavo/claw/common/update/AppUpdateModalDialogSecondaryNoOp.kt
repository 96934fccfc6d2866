/*
 * A do-nothing () -> Unit, visible only in this file, that can fill a callback slot.
 */
package com.peldavo.claw.common.update

private object AppUpdateModalDialogSecondaryNoOp : () -> Unit {
    override fun invoke() = Unit
}
