/*
 * Creates a new observable payload state initialised to EMPTY_FILE_PREVIEW_PAYLOAD, and each call
 * returns a separate state.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object PayloadState : () -> MutableState<FilePreviewPayload> {
    override fun invoke(): MutableState<FilePreviewPayload> =
        mutableStateOf(EMPTY_FILE_PREVIEW_PAYLOAD)
}
