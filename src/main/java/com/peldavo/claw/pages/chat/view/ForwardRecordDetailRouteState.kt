/*
 * Bundles a forwarded record card with the source timestamp it came from.
 */
package com.peldavo.claw.pages.chat.view

data class ForwardRecordDetailRouteState(
    val card: ForwardRecordCard,
    val sourceTimestamp: Long
)
