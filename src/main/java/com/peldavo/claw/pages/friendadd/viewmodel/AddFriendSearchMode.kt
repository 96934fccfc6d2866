/*
 * Chooses how an add-friend search runs: by user ID or phone number.
 */
package com.peldavo.claw.pages.friendadd.viewmodel

/**
 * 搜索方式。
 */
enum class AddFriendSearchMode {
    USER_ID,
    PHONE
}
