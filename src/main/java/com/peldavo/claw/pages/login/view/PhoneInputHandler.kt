/*
 * Stores phone edits in the view model as digits only.
 */
package com.peldavo.claw.pages.login.view

import com.peldavo.claw.pages.login.viewmodel.LoginViewModel

internal class PhoneInputHandler(
    private val viewModel: LoginViewModel,
) : (String) -> Unit {
    override fun invoke(input: String) {
        // Non-digits are dropped, then the result is capped at 11 characters: "12-34-5678-9012"
        // becomes "12345678901".
        viewModel.phone = input.filter { char -> char.isDigit() }.take(11)
    }
}
