/*
 * Returns a callback that only sets the passed disclosure state to true.
 */
package com.peldavo.claw.pages.friendphone.view

import androidx.compose.runtime.MutableState

private fun ShowContactsPermissionDisclosure(
    showContactsPermissionDisclosure: MutableState<Boolean>,
): () -> Unit = { showContactsPermissionDisclosure.value = true }
