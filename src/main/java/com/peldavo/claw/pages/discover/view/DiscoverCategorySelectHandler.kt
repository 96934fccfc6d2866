/*
 * Handles a category tap. It hides the keyboard first, then passes the chosen category string to
 * the view model's category selection.
 */
package com.peldavo.claw.pages.discover.view

import com.peldavo.claw.pages.discover.viewmodel.DiscoverViewModel

internal class DiscoverCategorySelectHandler(
    private val hideDiscoverKeyboard: () -> Unit,
    private val viewModel: DiscoverViewModel,
) : (String) -> Unit {
    override fun invoke(category: String) {
        hideDiscoverKeyboard()
        viewModel.selectDiscoverCategory(category)
    }
}
