/*
 * Each invocation creates a new Compose MutableState starting empty, usable as a state
 * initializer.
 */
package com.peldavo.claw.pages.compliance.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object PendingUploadedGroupAvatarUrlInitializer : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
