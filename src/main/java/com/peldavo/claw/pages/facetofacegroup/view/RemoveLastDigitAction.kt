/*
 * A no-argument callback that drops the last typed digit of the view model's room code.
 */
package com.peldavo.claw.pages.facetofacegroup.view

import com.peldavo.claw.pages.facetofacegroup.viewmodel.FaceToFaceGroupViewModel

internal class RemoveLastDigitAction(
    private val viewModel: FaceToFaceGroupViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.removeLastDigit()
    }
}
