/*
 * Builds a callback that drops every pending file draft whose id equals the given one; an unknown
 * id leaves the contents unchanged.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.MutableState

internal fun RemovePendingFileDraftAction(
    pendingFileDrafts: MutableState<List<PendingFileDraft>>
): (String) -> Unit = { draftId ->
    pendingFileDrafts.value = pendingFileDrafts.value.filterNot { draft -> draft.id == draftId }
}
