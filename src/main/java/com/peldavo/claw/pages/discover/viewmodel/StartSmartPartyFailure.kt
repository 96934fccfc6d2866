/*
 * Stops the smart party matching state when the recommendation request fails; no error is emitted
 * here.
 */
package com.peldavo.claw.pages.discover.viewmodel

internal class StartSmartPartyFailure(
    private val viewModel: DiscoverViewModel,
) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        viewModel.isSmartPartyMatching = false
    }
}
