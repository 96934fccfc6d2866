/*
 * Pairs a friends list with its cache time; the defaults are an empty list and 0L.
 */
package com.peldavo.claw.pages.compliance.view

import com.peldavo.claw.pages.friends.model.Friend

internal data class ContactsCacheSnapshotForSettings(
    val friends: List<Friend> = emptyList(),
    val cachedAt: Long = 0L
)
