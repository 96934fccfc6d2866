/*
 * Identifies which of three quick-command fields or the bottom anchor is focused.
 */
package com.peldavo.claw.pages.discover.view

internal enum class ShareAgentFocusedField {
    QUICK_COMMAND_0,
    QUICK_COMMAND_1,
    QUICK_COMMAND_2,
    BOTTOM_ANCHOR
}
