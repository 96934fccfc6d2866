/*
 * Stores each email edit in the view model with surrounding whitespace trimmed away.
 */
package com.peldavo.claw.pages.login.view

import com.peldavo.claw.pages.login.viewmodel.LoginViewModel

internal class EmailInputHandler(
    private val viewModel: LoginViewModel,
) : (String) -> Unit {
    override fun invoke(input: String) {
        viewModel.email = input.trim()
    }
}
