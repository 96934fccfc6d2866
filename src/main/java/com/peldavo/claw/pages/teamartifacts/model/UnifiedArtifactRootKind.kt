/*
 * Lists the two kinds an artifact root can have: personal or group.
 */
package com.peldavo.claw.pages.teamartifacts.model

enum class UnifiedArtifactRootKind {
    PERSONAL,
    GROUP,
}
