/*
 * Stages of the phone flow, with the old-number request and verify steps declared before the
 * new-number ones.
 */
package com.peldavo.claw.pages.profilesettings.view

internal enum class PhoneFlowStage {
    REQUEST_OLD,
    VERIFY_OLD,
    REQUEST_NEW,
    VERIFY_NEW
}
