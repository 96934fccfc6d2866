/*
 * Second stateless singleton callback whose invoke also does nothing at all.
 */
package com.peldavo.claw.pages.settings.view

internal object DebugEntryPasswordEmptyAction2 : () -> Unit {
    override fun invoke() {}
}
