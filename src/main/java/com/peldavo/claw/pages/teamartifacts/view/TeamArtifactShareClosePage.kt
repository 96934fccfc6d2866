/*
 * Singleton no-argument handler whose every invocation calls the top-level closePage().
 */
package com.peldavo.claw.pages.teamartifacts.view

internal object TeamArtifactShareClosePage : () -> Unit {
    override fun invoke() {
        closePage()
    }
}
