/*
 * Holds one preview payload; consume returns it and clears it, so a repeated consume yields null.
 */
package com.peldavo.claw.pages.chat.view

object FilePreviewNav {
    private var payload: FilePreviewPayload? = null
    fun set(payload: FilePreviewPayload) { this.payload = payload }
    fun consume(): FilePreviewPayload? = payload.also { payload = null }
}
