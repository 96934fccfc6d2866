/*
 * Builds a callback that removes pending media drafts whose clientMessageId matches the given id;
 * all matches go, and no match leaves the contents unchanged.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.chat.model.LocalMediaDraft

internal fun RemovePendingMediaDraftAction(
    pendingMediaDrafts: MutableState<List<LocalMediaDraft>>
): (String) -> Unit = { draftId ->
    pendingMediaDrafts.value =
        pendingMediaDrafts.value.filterNot { draft -> draft.clientMessageId == draftId }
}
