/*
 * Ignores the index, so a row's key survives filtering or reordering.
 */
package com.peldavo.claw.pages.teamartifacts.view

/**
 * 以分享目标自身的 key 作为列表项 key。
 */
internal object TeamArtifactShareTargetKey : (Int, TeamArtifactShareTarget) -> Any {
    override fun invoke(index: Int, target: TeamArtifactShareTarget): Any = target.key
}
