/*
 * Adoption request data: only name is required, and the others have defaults.
 */
package com.peldavo.claw.pages.adoptclaw.model

data class AdoptClawRequest(
    val name: String,
    val avatarUrl: String = "",
    val lobsterType: String = "main"
)
