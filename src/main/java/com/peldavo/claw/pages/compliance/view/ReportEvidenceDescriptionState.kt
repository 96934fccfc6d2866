/*
 * Each call returns a new Compose state that holds an empty description.
 */
package com.peldavo.claw.pages.compliance.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ReportEvidenceDescriptionState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
