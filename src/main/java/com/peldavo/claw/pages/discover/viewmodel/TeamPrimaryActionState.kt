/*
 * Enumerates the four states a team's primary action can take.
 */
package com.peldavo.claw.pages.discover.viewmodel

enum class TeamPrimaryActionState {
    CLAIM,
    CREATING,
    ENTER_CHAT,
    CREATE_GROUP_CHAT,
}
