/*
 * Wraps the view model's clearKeyword call as a plain no-argument function object.
 */
package com.peldavo.claw.pages.groupcreate.view

import com.peldavo.claw.pages.groupcreate.viewmodel.GroupCreateViewModel

private class ClearKeywordOnDismiss(private val viewModel: GroupCreateViewModel) : () -> Unit {
    override fun invoke() = viewModel.clearKeyword()
}
