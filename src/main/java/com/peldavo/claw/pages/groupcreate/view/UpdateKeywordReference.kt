/*
 * Passes each new keyword string straight to the view model's updateKeyword as a single-argument
 * callback.
 */
package com.peldavo.claw.pages.groupcreate.view

import com.peldavo.claw.pages.groupcreate.viewmodel.GroupCreateViewModel

internal class UpdateKeywordReference(private val viewModel: GroupCreateViewModel) : (String) -> Unit {
    override fun invoke(keyword: String) = viewModel.updateKeyword(keyword)
}
