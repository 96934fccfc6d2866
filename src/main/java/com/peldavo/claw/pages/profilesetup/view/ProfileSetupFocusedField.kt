/*
 * Keys for the two targets whose position and focus the IME-aware scroll controller tracks.
 */
package com.peldavo.claw.pages.profilesetup.view

internal enum class ProfileSetupFocusedField {
    NICKNAME,
    CONTINUE_BUTTON
}
