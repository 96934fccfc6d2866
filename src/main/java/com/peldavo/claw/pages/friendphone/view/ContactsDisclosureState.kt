/*
 * Each call creates a new Boolean Compose state that starts as false.
 */
package com.peldavo.claw.pages.friendphone.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private val ContactsDisclosureState: () -> MutableState<Boolean> = { mutableStateOf(false) }
