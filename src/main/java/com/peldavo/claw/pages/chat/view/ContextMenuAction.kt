/*
 * Pairs a menu label and drawable icon with its click callback.
 */
package com.peldavo.claw.pages.chat.view

import androidx.annotation.DrawableRes

data class ContextMenuAction(
    val label: String,
    @DrawableRes val iconResId: Int,
    val onClick: () -> Unit
)
