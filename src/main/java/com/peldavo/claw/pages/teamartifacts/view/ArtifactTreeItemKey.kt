/*
 * Turns a per-row key function into index-based lookup into items, so each key follows its row
 * rather than its position.
 */
package com.peldavo.claw.pages.teamartifacts.view

/** 树列表：按下标返回 item key。 */
internal class ArtifactTreeItemKey(
    private val key: (ArtifactTreeRowUi) -> Any,
    private val items: List<ArtifactTreeRowUi>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
