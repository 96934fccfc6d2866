package com.peldavo.claw.pages.discover.api

// Secondary sort key for claim snapshots.
internal fun PublicAgentClaimSnapshot.createdAtKey(): Long {
    // An unset createdAt is 0L, so such snapshots give the smallest key.
    return createdAt
}
