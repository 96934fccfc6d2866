/*
 * Closes the share sheet by clearing the Compose flag that ProfileShareSheetOpenAction sets to
 * true.
 */
package com.peldavo.claw.pages.profile.view

import androidx.compose.runtime.MutableState

internal class ProfileDismissShareSheetAction(private val showShareSheet: MutableState<Boolean>): () -> Unit {
    override fun invoke() {
        showShareSheet.value = false
    }
}
