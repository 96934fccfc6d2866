/*
 * Text-field change handler that writes each new keyword straight into the shared search state.
 */
package com.peldavo.claw.pages.teamartifacts.view

import androidx.compose.runtime.MutableState

internal class TeamArtifactShareSearchKeywordChange(
    private val searchKeyword: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(keyword: String) {
        searchKeyword.value = keyword
    }
}
