/*
 * Launches a delayed coroutine that asks MockApiService to create a guide scene's group, returning
 * its Job so callers can cancel or join it.
 */
package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.common.network.api.GuideQueryItem

import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Staggers scene creation by index, with a small random jitter.
internal fun CoroutineScope.launchGuideSceneCreateJob(index: Int, userId: String, scene: GuideQueryItem): Job = launch {
    // Index 0 waits 1600 to 2299 ms and index 2 waits 4400 to 5099 ms, because nextLong excludes
    // 700.
    delay(index * 1400L + 1600L + Random.nextLong(0L, 700L))
    MockApiService.createGuideSceneGroup(userId, scene)
}
