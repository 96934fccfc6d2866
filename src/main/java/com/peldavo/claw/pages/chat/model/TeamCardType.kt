/*
 * Names the team card kinds and the lowercase string that identifies each.
 */
package com.peldavo.claw.pages.chat.model

enum class TeamCardType(val value: String) {
    WELCOME("welcome"),
    REQUIRE_SINGLE("require_single"),
    REQUIRE_MULTI("require_multi"),
    REQUIRE_SWITCH("require_switch"),
    PROTOTYPE("prototype"),
    ITERATION("iteration"),
    DELIVERY("delivery");

    companion object {
        fun from(value: String): TeamCardType {
            val normalized = value.trim().lowercase()
            // Matching ignores case and surrounding spaces, and any unknown or blank value falls
            // back to WELCOME instead of failing.
            return entries.firstOrNull { it.value == normalized } ?: WELCOME
        }
    }
}
