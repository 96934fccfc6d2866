/*
 * Supplies the starting search-keyword state for the tree. Each call creates a new state holder
 * that no other caller shares.
 */
package com.peldavo.claw.pages.teamartifacts.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** 树：搜索关键词状态。 */
internal object ArtifactTreeSearchKeyword : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
