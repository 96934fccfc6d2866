/*
 * Forwards each avatar string it receives, unchanged, to AdoptClawViewModel.updateAvatar, exposed
 * as a (String) -> Unit callback.
 */
package com.peldavo.claw.pages.adoptclaw.view

import com.peldavo.claw.pages.adoptclaw.viewmodel.AdoptClawViewModel

internal class AdoptClawAvatarUpdate(
    private val viewModel: AdoptClawViewModel,
) : (String) -> Unit {
    override fun invoke(avatar: String) {
        viewModel.updateAvatar(avatar)
    }
}
