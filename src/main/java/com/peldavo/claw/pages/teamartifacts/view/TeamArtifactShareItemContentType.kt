/*
 * Reports a null content type for every index, so all rows share one type.
 */
package com.peldavo.claw.pages.teamartifacts.view

/**
 * 列表项不区分内容类型。
 */
internal class TeamArtifactShareItemContentType(
    private val items: List<TeamArtifactShareTarget>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        @Suppress("UNUSED_EXPRESSION")
        items[index]
        return null
    }
}
