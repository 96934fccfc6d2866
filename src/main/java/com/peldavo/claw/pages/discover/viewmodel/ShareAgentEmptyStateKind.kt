/*
 * Picks the share dialog's empty-state variant; its state defaults to NO_OWNED_AGENTS.
 */
package com.peldavo.claw.pages.discover.viewmodel

enum class ShareAgentEmptyStateKind {
    NO_OWNED_AGENTS,
    NO_SHAREABLE_AGENTS,
}
