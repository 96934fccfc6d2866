/*
 * Turns an index-only key callback into one that also receives the item at that index.
 */
package com.peldavo.claw.pages.teamartifacts.view

/**
 * 按下标取出列表项，交给 key 函数生成列表项 key。
 */
internal class TeamArtifactShareItemKey(
    private val key: (Int, TeamArtifactShareTarget) -> Any,
    private val items: List<TeamArtifactShareTarget>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
