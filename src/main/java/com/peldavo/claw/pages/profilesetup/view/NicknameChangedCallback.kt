/*
 * Truncates nickname input before passing it to the view model.
 */
package com.peldavo.claw.pages.profilesetup.view

import com.peldavo.claw.pages.profilesetup.viewmodel.ProfileSetupViewModel

// 昵称输入最多保留 20 个字符后交给 ViewModel。
internal class NicknameChangedCallback(
    private val viewModel: ProfileSetupViewModel
) : (String) -> Unit {
    override fun invoke(it: String) {
        // A 25-char paste keeps only its first 20 chars; shorter text passes through unchanged.
        viewModel.updateNickname(it.take(20))
    }
}
