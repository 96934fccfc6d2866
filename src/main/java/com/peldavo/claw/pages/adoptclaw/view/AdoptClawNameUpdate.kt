/*
 * Passes each edited name string unchanged to AdoptClawViewModel.updateClawName as a (String) ->
 * Unit handler.
 */
package com.peldavo.claw.pages.adoptclaw.view

import com.peldavo.claw.pages.adoptclaw.viewmodel.AdoptClawViewModel

internal class AdoptClawNameUpdate(
    private val viewModel: AdoptClawViewModel,
) : (String) -> Unit {
    override fun invoke(name: String) {
        viewModel.updateClawName(name)
    }
}
