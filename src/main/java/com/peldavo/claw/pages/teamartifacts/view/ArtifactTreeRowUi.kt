/*
 * Describes the rows of a flat artifact tree list, each either a folder or a file. The sealed base
 * gives every row a key, a nesting depth and a top spacing in dp, so callers can handle both row
 * types alike.
 */
package com.peldavo.claw.pages.teamartifacts.view

import com.peldavo.claw.pages.teamartifacts.model.UnifiedArtifactFile

internal sealed class ArtifactTreeRowUi(
    open val key: String,
    open val depth: Int,
    open val topSpacingDp: Int,
) {
    /**
     * Folder row with a title and an expanded flag; selected and wikiStyle default to false.
     */
    data class Folder(
        override val key: String,
        val title: String,
        override val depth: Int,
        override val topSpacingDp: Int,
        val expanded: Boolean,
        val selected: Boolean = false,
        val wikiStyle: Boolean = false,
    ) : ArtifactTreeRowUi(key, depth, topSpacingDp)

    /**
     * File row wrapping one artifact file.
     */
    data class File(
        override val key: String,
        val file: UnifiedArtifactFile,
        override val depth: Int,
        override val topSpacingDp: Int,
    ) : ArtifactTreeRowUi(key, depth, topSpacingDp)
}
