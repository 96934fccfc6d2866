/*
 * One-argument callback that passes each keyword string it receives, unchanged, to the view
 * model's updateKeyword.
 */
package com.peldavo.claw.pages.friendadd.view

import com.peldavo.claw.pages.friendadd.viewmodel.AddFriendViewModel

internal class UpdateKeywordAction(
    private val viewModel: AddFriendViewModel,
) : (String) -> Unit {
    override fun invoke(keyword: String) {
        viewModel.updateKeyword(keyword)
    }
}
