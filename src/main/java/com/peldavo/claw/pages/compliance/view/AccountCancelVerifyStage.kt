/*
 * Two code stages, held in MutableState by the focus and switch actions.
 */
package com.peldavo.claw.pages.compliance.view

internal enum class AccountCancelVerifyStage {
    REQUEST_CODE,
    VERIFY_CODE
}
