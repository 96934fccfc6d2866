/*
 * Access level of a group conversation, carried by GroupAccessSyncEvent.
 */
package com.peldavo.claw.pages.chat.model

enum class GroupAccessState {
    NORMAL,
    LEFT_OR_DISMISSED,
    NOT_MEMBER
}
