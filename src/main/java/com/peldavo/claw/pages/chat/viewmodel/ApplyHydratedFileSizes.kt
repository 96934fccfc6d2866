/*
 * Clears the in-flight resolution key of every target, then merges the resolved file sizes into
 * the messages; state is replaced and the history cache saved only when a message actually
 * changed.
 */
package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.pages.chat.model.FileMeta

internal fun ChatViewModel.applyHydratedFileSizes(
    targets: List<ChatViewModel.PendingFileSizeHydration>,
    resolvedSizes: List<Pair<ChatViewModel.PendingFileSizeHydration, FileMeta>>,
) {
    // Keys are cleared even when nothing resolved, so every target leaves the in-flight set.
    targets.forEach { target ->
        resolvingFileSizeKeys.remove(target.key)
    }
    if (resolvedSizes.isEmpty()) {
        return
    }

    val (nextMessages, changed) = applyResolvedFileSizeMetas(
        messages = state.messages,
        resolvedSizes = resolvedSizes,
    )
    if (!changed) {
        return
    }

    state = state.copy(messages = nextMessages)
    persistHistoryCache(nextMessages)
}
