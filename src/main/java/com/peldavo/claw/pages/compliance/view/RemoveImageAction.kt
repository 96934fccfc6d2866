/*
 * Removes an image by rewriting the shared URI list without every entry equal to the given URI.
 */
package com.peldavo.claw.pages.compliance.view

import androidx.compose.runtime.MutableState

internal class RemoveImageAction(
    private val imageUris: MutableState<List<String>>,
) : (String) -> Unit {
    override fun invoke(uri: String) {
        writeImageUris(imageUris, readImageUris(imageUris).filterNot { it == uri })
    }
}
