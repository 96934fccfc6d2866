/*
 * Renders one row of the artifact tree inside a lazy list's item content, picking the row by its
 * index into items. Folder rows get a click callback that toggles the folder's key in the shared
 * collapsedFolderKeys set. File rows get a callback that forwards the file to onOpenArtifact, and
 * the share and download callbacks are passed through unchanged.
 */
package com.peldavo.claw.pages.teamartifacts.view

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.peldavo.claw.pages.teamartifacts.model.TeamArtifact
import com.peldavo.claw.pages.teamartifacts.model.UnifiedArtifactFile

/** 树列表：按下标渲染 Folder/File 行（在 items 的 itemContent 里调用；Compose 不支持类实现 @Composable 函数类型）。 */
internal class ArtifactTreeItemContent(
    private val items: List<ArtifactTreeRowUi>,
    private val onOpenArtifact: (UnifiedArtifactFile) -> Unit,
    private val collapsedFolderKeys: MutableState<Set<String>>,
    private val onShareArtifact: (TeamArtifact) -> Unit,
    private val onDownloadArtifact: (TeamArtifact) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // items[index] throws if index is out of range, so the list's item count must equal
        // items.size. remember is keyed on the row, so recomposing with the same row reuses the
        // callback.
        when (val row = items[index]) {
            is ArtifactTreeRowUi.Folder ->
                ArtifactTreeFolderRow(
                    row = row,
                    onClick = remember(row) { ToggleArtifactFolder(row, collapsedFolderKeys) },
                )

            is ArtifactTreeRowUi.File ->
                ArtifactTreeFileRow(
                    row = row,
                    onClick = remember(onOpenArtifact, row) { OpenArtifactFile(onOpenArtifact, row) },
                    onShare = onShareArtifact,
                    onDownload = onDownloadArtifact,
                )
        }
    }
}
