/*
 * Kinds of group event that a system message can describe.
 */
package com.peldavo.claw.pages.chat.model

enum class SystemEventType {
    GROUP_CREATED,
    MEMBER_INVITED,
    MEMBER_LEFT,
    MEMBER_KICKED,
    GROUP_RENAMED,
}
