/*
 * Immutable debug-page snapshot: mock and SSL switches, plus lobster-deletion progress and result.
 */
package com.peldavo.claw.pages.debug.model

data class DebugState(
    val useMockMode: Boolean = true,
    val allowUnsafeSsl: Boolean = false,
    val isDeletingAllLobsters: Boolean = false,
    val deletedLobsterCount: Int? = null
)
