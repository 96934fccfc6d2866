package com.peldavo.claw.pages.frienddetail.viewmodel

/**
 * One stateless instance serves every remark save.
 */
internal object FriendDetailSaveRemarkCallback : () -> Unit {
    // Nothing to do once the remark is saved.
    override fun invoke() {
    }
}
