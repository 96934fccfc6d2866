/*
 * A digit callback that sends users without a session to login and otherwise passes the digit to
 * the view model. The session flag is fixed when the object is built.
 */
package com.peldavo.claw.pages.facetofacegroup.view

import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.pages.facetofacegroup.viewmodel.FaceToFaceGroupViewModel

internal class DigitAppender(
    private val hasSession: Boolean,
    private val viewModel: FaceToFaceGroupViewModel
) : (Int) -> Unit {
    override fun invoke(digit: Int) {
        if (!hasSession) RouterManager.navigate("pages/login")
        else viewModel.appendDigit(digit)
    }
}
