/*
 * Opens the media preview page only when the initial index falls inside the entry list. It passes
 * a field-by-field copy of the entries and the index to MediaPreviewNav.set, navigates to the
 * preview route, and then clears previewingMediaId.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.peldavo.claw.common.router.RouterManager

internal fun mediaPreviewEffect(
    previewInitialIndex: State<Int>,
    mediaPreviewEntries: State<List<MediaPreviewEntry>>,
    previewingMediaId: MutableState<String?>,
) {
    // Out-of-range indexes return with nothing changed; for example, index 3 with 3 entries or
    // index -1 is rejected.
    if (previewInitialIndex.value < 0 ||
        previewInitialIndex.value >= mediaPreviewEntries.value.size
    ) {
        return
    }
    MediaPreviewNav.set(
        mediaPreviewEntries.value.map { entry ->
            MediaPreviewEntry(
                messageId = entry.messageId,
                messageType = entry.messageType,
                sourceUri = entry.sourceUri,
                thumbnailUri = entry.thumbnailUri,
                caption = entry.caption,
            )
        },
        previewInitialIndex.value,
    )
    RouterManager.navigate("pages/chat/media-preview")
    previewingMediaId.value = null
}
