/*
 * Stateless singleton callback whose invoke does nothing, for any () -> Unit slot.
 */
package com.peldavo.claw.pages.settings.view

internal object DebugEntryPasswordEmptyAction : () -> Unit {
    override fun invoke() {}
}
