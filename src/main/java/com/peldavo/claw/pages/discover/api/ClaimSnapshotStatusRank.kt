package com.peldavo.claw.pages.discover.api

// Sort key for claim snapshots: ready ranks above deploying, deploying above the rest.
internal fun PublicAgentClaimSnapshot.statusRank(): Int {
    // A snapshot that is both ready and deploying ranks 2, because ready is checked first.
    return when {
        ready -> 2
        deploying -> 1
        else -> 0
    }
}
