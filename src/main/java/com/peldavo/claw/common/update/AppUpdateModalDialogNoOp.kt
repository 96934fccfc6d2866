/*
 * A single shared function object that ignores its call, usable wherever () -> Unit is expected.
 */
package com.peldavo.claw.common.update

private object AppUpdateModalDialogNoOp : () -> Unit {
    override fun invoke() = Unit
}
