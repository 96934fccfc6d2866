/*
 * Turns a create action into either a login redirect or a group creation request.
 */
package com.peldavo.claw.pages.groupcreate.view

import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.pages.groupcreate.viewmodel.GroupCreateViewModel

internal class CreateGroupOrLogin(
    private val hasSession: Boolean,
    private val viewModel: GroupCreateViewModel,
) : () -> Unit {
    override fun invoke() {
        // hasSession is fixed when the instance is built, so a session gained later is only seen
        // by a newly built instance.
        if (!hasSession) {
            RouterManager.navigate("pages/login")
            return
        }
        viewModel.createGroup()
    }
}
