/*
 * Click callback that toggles a folder's collapsed state by adding its key to the shared set or
 * removing it. The cast throws unless row is a Folder row.
 */
package com.peldavo.claw.pages.teamartifacts.view

import androidx.compose.runtime.MutableState

/** 树列表：切换目录展开状态（回调）。 */
internal class ToggleArtifactFolder(
    private val row: ArtifactTreeRowUi,
    private val collapsedFolderKeys: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        val folderRow = row as ArtifactTreeRowUi.Folder
        // Assigns a new set instead of mutating the old one, so the change is observed. A key that
        // is already present, or already absent, leaves the set unchanged.
        collapsedFolderKeys.value =
            if (folderRow.expanded) {
                collapsedFolderKeys.value + row.key
            } else {
                collapsedFolderKeys.value - row.key
            }
    }
}
