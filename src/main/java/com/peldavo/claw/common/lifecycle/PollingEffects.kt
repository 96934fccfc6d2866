/*
 * Runs a suspend block repeatedly, waiting a caller-computed delay between runs, from inside
 * composition. Both effects cancel and restart the loop when enabled, startWithDelay or any key
 * changes, and skip it while disabled. The lifecycle variant polls only while at least STARTED.
 */
package com.peldavo.claw.common.lifecycle

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext

@Composable
fun PollingEffect(
    vararg keys: Any?,
    enabled: Boolean = true,
    startWithDelay: Boolean = false,
    nextDelayMs: () -> Long,
    block: suspend () -> Unit,
) {
    LaunchedEffect(enabled, startWithDelay, *keys) {
        if (enabled) {
            runPollingLoop(
                startWithDelay = startWithDelay,
                nextDelayMs = nextDelayMs,
                block = block,
            )
        }
    }
}

@Composable
fun LifecycleStartedPollingEffect(
    vararg keys: Any?,
    enabled: Boolean = true,
    startWithDelay: Boolean = false,
    nextDelayMs: () -> Long,
    block: suspend () -> Unit,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(lifecycleOwner, enabled, startWithDelay, *keys) {
        if (!enabled) return@LaunchedEffect
        // The loop is cancelled on stop and relaunched on each start, so the optional initial
        // delay applies again after every return to STARTED.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            runPollingLoop(
                startWithDelay = startWithDelay,
                nextDelayMs = nextDelayMs,
                block = block,
            )
        }
    }
}

private suspend fun runPollingLoop(
    startWithDelay: Boolean,
    nextDelayMs: () -> Long,
    block: suspend () -> Unit,
) {
    if (startWithDelay) {
        // nextDelayMs is called anew before every wait, so each interval can differ, such as for
        // backoff.
        delay(nextDelayMs())
    }
    // Runs the block, then waits the next delay, until the coroutine is cancelled
    while (coroutineContext.isActive) {
        // If block throws, the loop ends and the exception leaves the effect.
        block()
        delay(nextDelayMs())
    }
}
