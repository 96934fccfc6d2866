/*
 * Suspends until every search job completes; awaitAll rethrows the first failure instead.
 */
package com.peldavo.claw.pages.conversationsearch.viewmodel

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.awaitAll

internal suspend fun awaitSearchJobs(jobs: List<Deferred<Unit>>): List<Unit> {
    return jobs.awaitAll()
}
