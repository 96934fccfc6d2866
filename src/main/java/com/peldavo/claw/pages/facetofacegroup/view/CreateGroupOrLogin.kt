/*
 * A callback that sends users without a session to the login page and otherwise asks the view
 * model to create the group.
 */
package com.peldavo.claw.pages.facetofacegroup.view

import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.pages.facetofacegroup.viewmodel.FaceToFaceGroupViewModel

internal class CreateGroupOrLogin(
    private val hasSession: Boolean,
    private val viewModel: FaceToFaceGroupViewModel
) : () -> Unit {
    override fun invoke() {
        if (!hasSession) RouterManager.navigate("pages/login")
        else viewModel.createGroup()
    }
}
