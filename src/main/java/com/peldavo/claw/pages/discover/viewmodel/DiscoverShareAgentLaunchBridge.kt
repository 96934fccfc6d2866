/*
 * Passes share-agent launch requests to the discover screen in two ways: a live flow for
 * collectors already listening, and a pending slot that a screen opened later can claim. The slot
 * holds only the latest request, and the first consume call that matches clears it. A separate
 * flag keeps a create-then-share intent until it is read once.
 */
package com.peldavo.claw.pages.discover.viewmodel

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object DiscoverShareAgentLaunchBridge {
    private val lock = Any()
    /**
     * With no replay and one spare buffer slot, tryEmit never suspends, but a request emitted
     * while nothing collects is not kept by the flow, so the pending slot keeps it.
     */
    private val requests = MutableSharedFlow<DiscoverShareAgentLaunchRequest>(extraBufferCapacity = 1)
    private var pending: DiscoverShareAgentLaunchRequest? = null
    private var pendingCreateThenShare: Boolean = false

    fun submit(request: DiscoverShareAgentLaunchRequest = DiscoverShareAgentLaunchRequest()) {
        synchronized(lock) {
            pending = request
        }
        requests.tryEmit(request)
    }

    fun consumePending(): DiscoverShareAgentLaunchRequest? {
        synchronized(lock) {
            val request = pending
            pending = null
            return request
        }
    }

    fun consumePendingForAgent(agentId: String): DiscoverShareAgentLaunchRequest? {
        val normalizedAgentId = agentId.trim()
        if (normalizedAgentId.isBlank()) {
            return null
        }
        return synchronized(lock) {
            val current = pending ?: return null
            // The created agent's id wins; the preferred id is used when it is blank.
            val createdAgentId = current.createdAgent?.id?.trim().orEmpty()
            val expectedAgentId = createdAgentId.ifBlank { current.preferredAgentId.trim() }
            // E.g. a created id " a7 " matches agentId "a7" after trimming, while a mismatch
            // leaves the request pending for another caller.
            if (expectedAgentId == normalizedAgentId) {
                pending = null
                current
            } else {
                null
            }
        }
    }

    fun markCreateThenSharePending() {
        synchronized(lock) {
            pendingCreateThenShare = true
        }
    }

    fun consumeCreateThenSharePending(): Boolean {
        synchronized(lock) {
            val pending = pendingCreateThenShare
            pendingCreateThenShare = false
            return pending
        }
    }

    fun observeRequests(): SharedFlow<DiscoverShareAgentLaunchRequest> {
        return requests.asSharedFlow()
    }
}
