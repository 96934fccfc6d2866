/*
 * Enumerates exactly two section kinds, raw and wiki, with no other values.
 */
package com.peldavo.claw.pages.teamartifacts.model

enum class UnifiedArtifactSectionKind {
    RAW,
    WIKI,
}
