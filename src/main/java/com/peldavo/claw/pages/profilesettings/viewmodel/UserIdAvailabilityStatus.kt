/*
 * Lists the possible states of a user ID availability check.
 */
package com.peldavo.claw.pages.profilesettings.viewmodel

enum class UserIdAvailabilityStatus {
    IDLE,
    CHECKING,
    AVAILABLE,
    UNAVAILABLE,
    INVALID,
    ERROR,
}
