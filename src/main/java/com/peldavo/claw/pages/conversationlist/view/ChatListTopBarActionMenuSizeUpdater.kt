/*
 * Layout callback that copies the measured pixel size of the node it is attached to into a shared
 * IntSize state on every call.
 */
package com.peldavo.claw.pages.conversationlist.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntSize

/**
 * The helper only assigns the state; the suppression silences the warning about inlining such a
 * trivial function.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun setActionMenuSize(actionMenuSize: MutableState<IntSize>, value: IntSize) {
    actionMenuSize.value = value
}

internal class ChatListTopBarActionMenuSizeUpdater(private val actionMenuSize: MutableState<IntSize>) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        setActionMenuSize(actionMenuSize, coordinates.size)
    }
}
