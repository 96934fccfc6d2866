/*
 * Names the four login elements that can be tracked as focused.
 */
package com.peldavo.claw.pages.login.view

internal enum class LoginFocusedField {
    PHONE,
    EMAIL,
    INVITE,
    SEND_CODE_BUTTON
}
