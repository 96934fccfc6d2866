/*
 * Adapts the view model's clearKeyword into a no-argument callback that forwards each invocation.
 */
package com.peldavo.claw.pages.groupcreate.view

import com.peldavo.claw.pages.groupcreate.viewmodel.GroupCreateViewModel

private class ClearKeywordReference(private val viewModel: GroupCreateViewModel) : () -> Unit {
    override fun invoke() = viewModel.clearKeyword()
}
