/*
 * A two-value choice for a top bar's inset: the system status bar or a fixed top padding.
 */
package com.peldavo.claw.common.ui.theme

enum class UniClawTopBarInsetRule {
    SystemStatusBar,
    FixedTopPadding,
}
