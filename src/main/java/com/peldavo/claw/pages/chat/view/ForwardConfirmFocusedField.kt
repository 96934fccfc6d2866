/*
 * Lists the fields that can hold focus; NOTE is the only constant.
 */
package com.peldavo.claw.pages.chat.view

internal enum class ForwardConfirmFocusedField {
    NOTE
}
