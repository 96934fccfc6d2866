/*
 * Resolves metadata for each pending target, keeps results having a positive size or URL, then
 * applies them on the main thread.
 */
package com.peldavo.claw.pages.chat.viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatViewModel.hydrateMissingFileSizesInto(
    targets: List<ChatViewModel.PendingFileSizeHydration>,
    resolver: ChatViewModel.MissingFileArtifactResolver
) {
    val resolved = targets.mapNotNull { target ->
        val artifact = resolveMissingFileMeta(target, resolver)
        if (artifact.fileSize <= 0L && artifact.fileUrl.isBlank()) null else target to artifact
    }
    withContext(Dispatchers.Main) {
        applyHydratedFileSizes(targets, resolved)
    }
}
