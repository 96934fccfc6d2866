/*
 * Lists the five relation states an add-friend search result can carry.
 */
package com.peldavo.claw.pages.friendadd.viewmodel

/**
 * 关系状态。
 */
enum class AddFriendRelationState {
    SELF,
    FRIEND,
    CAN_ADD,
    REQUEST_SENT,
    NOT_FOUND
}
