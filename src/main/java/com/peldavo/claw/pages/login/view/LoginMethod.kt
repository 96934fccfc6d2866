/*
 * Two login methods, each with a lowercase string value, for example PHONE to "phone".
 */
package com.peldavo.claw.pages.login.view

enum class LoginMethod(val value: String) {
    PHONE("phone"),
    EMAIL("email")
}
