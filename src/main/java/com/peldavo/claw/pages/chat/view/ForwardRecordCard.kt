/*
 * Pairs a card title with an ordered list of forwarded record items.
 */
package com.peldavo.claw.pages.chat.view

data class ForwardRecordCard(
    val title: String,
    val items: List<ForwardRecordItem>
)
