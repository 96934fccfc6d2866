/*
 * Two styles a notice dialog can take: normal or danger.
 */
package com.peldavo.claw.common.ui

enum class UniClawNoticeDialogStyle {
    Normal,
    Danger
}
