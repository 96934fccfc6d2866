package com.peldavo.claw.pages.chat.view

// Ensures only one voice playback runs at a time: a new owner stops the previous one.
internal object VoicePlaybackCoordinator {
    private var currentKey: String? = null
    private var stopCurrentPlayback: (() -> Unit)? = null

    fun takeOver(
        key: String,
        stopSelf: () -> Unit,
    ) {
        // When the same key registers again, only its stop callback is replaced, so its own
        // playback keeps running.
        if (currentKey == key) {
            stopCurrentPlayback = stopSelf
            return
        }
        // The previous owner is stopped before the new key takes over.
        stopCurrentPlayback?.invoke()
        currentKey = key
        stopCurrentPlayback = stopSelf
    }

    fun stopIfOwner(key: String) {
        // Only clears ownership; the stop callback is not invoked.
        if (currentKey != key) return
        currentKey = null
        stopCurrentPlayback = null
    }
}
