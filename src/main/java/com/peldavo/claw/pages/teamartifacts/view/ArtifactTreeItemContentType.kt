/*
 * Turns a per-row contentType function into the index-based form a lazy list expects by looking
 * each row up in items.
 */
package com.peldavo.claw.pages.teamartifacts.view

/** 树列表：按下标返回 item contentType。 */
internal class ArtifactTreeItemContentType(
    private val contentType: (ArtifactTreeRowUi) -> Any?,
    private val items: List<ArtifactTreeRowUi>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
