/*
 * Broadcasts friend display-name and avatar changes to any collector and keeps the latest twenty
 * in a bounded history for screens that start later. publish resolves the display name, records
 * the update under the lock, then emits it. clear removes a target's entries from both the history
 * and the one-item replay cache.
 */
package com.peldavo.claw.pages.friends.model

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object FriendRemarkSync {
    private const val MAX_RECENT_UPDATES = 20

    /**
     * A replay of 1 hands the latest update to new collectors, and the extra buffer gives tryEmit
     * room for 16 undelivered updates before it returns false.
     */
    private val updates = MutableSharedFlow<FriendRemarkUpdate>(
        replay = 1,
        extraBufferCapacity = 16
    )
    private val recentUpdates = ArrayDeque<FriendRemarkUpdate>()
    /**
     * Guards recentUpdates and the replay-cache check in clear; publish emits outside it.
     */
    private val lock = Any()

    fun observe(): SharedFlow<FriendRemarkUpdate> = updates.asSharedFlow()

    fun recent(): List<FriendRemarkUpdate> = synchronized(lock) { recentUpdates.toList() }

    fun publish(
        userId: String,
        remark: String,
        nickname: String,
        avatar: String,
        aliases: Set<String> = emptySet()
    ) {
        // Prefer the remark, then the nickname, then the user id
        val update = FriendRemarkUpdate(
            userId = userId,
            displayName = remark.trim().ifBlank { nickname.trim().ifBlank { userId } },
            avatar = avatar,
            aliases = aliases
        )
        synchronized(lock) {
            recentUpdates.addLast(update)
            // Trims from the oldest end, so the 21st publish drops the first entry and recent()
            // returns at most 20.
            while (recentUpdates.size > MAX_RECENT_UPDATES) {
                recentUpdates.removeFirst()
            }
        }
        // A false return drops the emission with no error, but the update stays in recentUpdates.
        updates.tryEmit(update)
    }

    /**
     * Drops the kept updates of a deleted target (its id or any alias), so a later screen does not
     * apply its old remark again.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun clear(userId: String, aliases: Set<String> = emptySet()) {
        // Example: aliases {" a1 "} with userId "u1" gives keys {"a1", "u1"}; blank entries are
        // filtered out so they match nothing.
        val keys = (aliases + userId).map { it.trim() }.filter { it.isNotBlank() }.toSet()
        synchronized(lock) {
            recentUpdates.removeAll { update -> update.userId in keys || update.aliases.any { it in keys } }
            val replayed = updates.replayCache.lastOrNull()
            // With replay 1 only the last value can be cached, and resetting it keeps new
            // collectors from receiving the cleared target.
            if (replayed != null && (replayed.userId in keys || replayed.aliases.any { it in keys })) {
                updates.resetReplayCache()
            }
        }
    }
}
