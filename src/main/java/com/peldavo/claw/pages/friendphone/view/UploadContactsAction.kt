/*
 * Returns an action that reads the upload flag when it is invoked. If contacts are uploaded, it
 * opens the contacts page; otherwise it sets the upload confirm flag.
 */
package com.peldavo.claw.pages.friendphone.view

import androidx.compose.runtime.MutableState

private fun UploadContactsAction(
    openContactsPage: () -> Unit,
    hasUploadedContacts: MutableState<Boolean>,
    showUploadConfirm: MutableState<Boolean>,
): () -> Unit = {
    if (hasUploadedContacts.value) {
        openContactsPage()
    } else {
        showUploadConfirm.value = true
    }
}
