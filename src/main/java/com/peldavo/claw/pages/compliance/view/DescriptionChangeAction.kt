/*
 * Handles description edits by cutting each new value to its first MAX_REPORT_DESC_COUNT
 * characters before writing it to the shared state.
 */
package com.peldavo.claw.pages.compliance.view

import androidx.compose.runtime.MutableState

internal class DescriptionChangeAction(
    private val description: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(next: String) {
        writeDescription(description, next.take(MAX_REPORT_DESC_COUNT))
    }
}
