package com.peldavo.claw.pages.teamartifacts.view

/** 树列表：按 row.key 做 item key。 */
internal object ArtifactTreeRowKey : (ArtifactTreeRowUi) -> Any {
    /**
     * Compose lazy lists need unique keys across all rows, folders and files alike.
     */
    override fun invoke(row: ArtifactTreeRowUi): Any = row.key
}
