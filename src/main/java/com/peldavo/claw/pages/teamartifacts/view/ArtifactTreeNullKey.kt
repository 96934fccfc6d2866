package com.peldavo.claw.pages.teamartifacts.view

/** 树列表：item 默认 contentType（返回 null）。 */
internal object ArtifactTreeNullKey : (Any?) -> Nothing? {
    /**
     * A null contentType puts every row into one shared reuse pool.
     */
    override fun invoke(item: Any?): Nothing? = null
}
