/*
 * An action that does nothing when invoked.
 */
package com.peldavo.claw.pages.scanlogin.view

private object EmptyAction : () -> Unit {
    override fun invoke() = Unit
}
