/*
 * Supplies the starting search-keyword state for the share target list. Every call returns a new
 * state holder.
 */
package com.peldavo.claw.pages.teamartifacts.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** 共享：搜索关键字。 */
internal object TeamArtifactShareSearchKeyword : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
