/*
 * Shared callback that ignores its call and returns Unit.
 */
package com.peldavo.claw.pages.discover.view

private object NoOpHeaderAction : () -> Unit {
    override fun invoke() = Unit
}
