/*
 * Steps of the share dialog; ShareAgentDialogState starts at SELECT by default.
 */
package com.peldavo.claw.pages.discover.viewmodel

enum class ShareAgentStep {
    SELECT,
    DETAILS,
}
