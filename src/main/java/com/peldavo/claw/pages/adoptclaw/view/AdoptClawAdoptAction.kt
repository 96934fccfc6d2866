/*
 * Wraps AdoptClawViewModel.adopt as a plain no-argument function object, so it can be passed
 * wherever a () -> Unit handler is expected.
 */
package com.peldavo.claw.pages.adoptclaw.view

import com.peldavo.claw.pages.adoptclaw.viewmodel.AdoptClawViewModel

internal class AdoptClawAdoptAction(
    private val viewModel: AdoptClawViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.adopt()
    }
}
