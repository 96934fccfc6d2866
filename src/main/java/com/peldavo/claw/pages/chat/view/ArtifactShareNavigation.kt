/*
 * Wraps a Context as a function value that passes each share payload to openArtifactShareMessage.
 */
package com.peldavo.claw.pages.chat.view

import android.content.Context
import com.peldavo.claw.pages.chat.model.ArtifactSharePayload

internal class ArtifactShareNavigation(
    private val context: Context
) : (ArtifactSharePayload) -> Unit {
    override fun invoke(payload: ArtifactSharePayload) {
        openArtifactShareMessage(context, payload)
    }
}
