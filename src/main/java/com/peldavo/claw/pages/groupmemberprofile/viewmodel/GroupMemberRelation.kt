/*
 * Declares six fixed relation values and no behavior beyond the constants.
 */
package com.peldavo.claw.pages.groupmemberprofile.viewmodel

enum class GroupMemberRelation {
    SELF,
    FRIEND,
    CAN_ADD,
    REQUEST_SENT,
    OWN_LOBSTER,
    OTHER_LOBSTER,
}
