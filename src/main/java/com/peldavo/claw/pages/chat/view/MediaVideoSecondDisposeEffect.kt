/*
 * On dispose, passes the held VideoView, if any, to releaseForMessageBubble, then sets the shared
 * reference to null.
 */
package com.peldavo.claw.pages.chat.view

import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class MediaVideoSecondDisposeEffect(
    private val videoViewRef: MutableState<VideoView?>
) : DisposableEffectResult {
    override fun dispose() {
        videoViewRef.value?.let { it.releaseForMessageBubble() }
        videoViewRef.value = null
    }
}
