/*
 * Passes each avatar path string unchanged to the view model's updateAvatar, usable wherever a
 * (String) -> Unit is expected.
 */
package com.peldavo.claw.pages.profilesetup.view

import com.peldavo.claw.pages.profilesetup.viewmodel.ProfileSetupViewModel

// 把裁切后得到的头像路径交给 ViewModel。
internal class AvatarUpdateCallback(
    private val viewModel: ProfileSetupViewModel
) : (String) -> Unit {
    override fun invoke(avatarPath: String) {
        viewModel.updateAvatar(avatarPath)
    }
}
