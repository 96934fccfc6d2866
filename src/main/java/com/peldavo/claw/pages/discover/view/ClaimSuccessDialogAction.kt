/*
 * Action that does nothing when invoked and just returns Unit.
 */
package com.peldavo.claw.pages.discover.view

internal class ClaimSuccessDialogAction : () -> Unit {
    override fun invoke() = Unit
}
