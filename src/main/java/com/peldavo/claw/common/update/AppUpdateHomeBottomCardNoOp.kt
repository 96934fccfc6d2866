/*
 * A file-private, stateless () -> Unit whose invoke does nothing and returns Unit.
 */
package com.peldavo.claw.common.update

private object AppUpdateHomeBottomCardNoOp : () -> Unit {
    override fun invoke() = Unit
}
