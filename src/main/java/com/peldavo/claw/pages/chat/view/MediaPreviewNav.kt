package com.peldavo.claw.pages.chat.view

/** Holds the media entries and start index for the media preview page; consume() reads and clears them. */
object MediaPreviewNav {
    var entries: List<MediaPreviewEntry> = emptyList()
    var initialIndex: Int = 0

    fun set(entries: List<MediaPreviewEntry>, initialIndex: Int) {
        this.entries = entries
        this.initialIndex = initialIndex
    }

    /**
     * Resets to an empty list and index 0, so a second consume() without set() returns nothing.
     */
    fun consume(): Pair<List<MediaPreviewEntry>, Int> {
        val result = entries to initialIndex
        entries = emptyList()
        initialIndex = 0
        return result
    }
}
