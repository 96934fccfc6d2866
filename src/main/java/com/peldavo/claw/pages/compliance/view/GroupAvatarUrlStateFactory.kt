/*
 * Each call returns a new MutableState starting as an empty string, so callers never share one.
 */
package com.peldavo.claw.pages.compliance.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object GroupAvatarUrlStateFactory : () -> MutableState<String> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf("")
    }
}
