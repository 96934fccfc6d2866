/*
 * Click callback that passes a file row's underlying file to onOpenArtifact.
 */
package com.peldavo.claw.pages.teamartifacts.view

import com.peldavo.claw.pages.teamartifacts.model.UnifiedArtifactFile

/** 树列表：打开真实制品（回调）。 */
internal class OpenArtifactFile(
    private val onOpenArtifact: (UnifiedArtifactFile) -> Unit,
    private val row: ArtifactTreeRowUi,
) : () -> Unit {
    override fun invoke() {
        // The cast throws unless row is a File row.
        onOpenArtifact((row as ArtifactTreeRowUi.File).file)
    }
}
