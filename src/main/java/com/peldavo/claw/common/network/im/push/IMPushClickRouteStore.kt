/*
 * Decides which chat to open after a push notification is tapped. Routes come from an intent (the
 * dedicated extra, the data string, then known payload extras) or from a push ext string, and a
 * captured route becomes the single pending route, which is also broadcast to observers.
 * Separately, routes from received pushes or posted notifications are remembered for a limited
 * time and used as a fallback when a tapped ext yields no route. The pending route and the
 * remembered map each have their own lock.
 */
package com.peldavo.claw.common.network.im.push

import android.content.Intent
import android.net.Uri
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object IMPushClickRouteStore {
    private const val EXTRA_PUSH_CHAT_ROUTE = "claw.extra.im_push_chat_route"
    /**
     * Checked in this order after the dedicated extra and the data string; the first value that
     * resolves to a route wins.
     */
    private val PUSH_PAYLOAD_EXTRA_KEYS = listOf(
        "ext",
        "payload",
        "customContent",
        "custom_content",
        "customContentString",
        "custom_content_string",
        "timpush.ext",
        "TIMPush.ext"
    )
    private const val MAX_CLICKABLE_ROUTE_COUNT = 32
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, i.e. 30 minutes.
     */
    private const val CLICKABLE_ROUTE_TTL_MS = 30 * 60 * 1000L

    @Volatile
    private var pendingRoute: String? = null
    private val pendingRouteLock = Any()

    /**
     * Events are not replayed, so a screen that starts observing late must also call
     * consumePendingRoute.
     */
    private val routeEvents = MutableSharedFlow<String>(extraBufferCapacity = 8)
    private val clickableRoutesLock = Any()
    /**
     * Insertion-ordered; putting an existing key again keeps its old position, so eviction removes
     * the earliest inserted key, not always the oldest timestamp.
     */
    private val clickableRoutes = LinkedHashMap<String, ClickableRoute>()

    /**
     * Example: id " 42 ", GROUP, blank title and raw id give channel "42", title "42", raw id
     * "GROUP42", then "pages/chat/42/{encoded type value}/42?rawConversationId=GROUP42". A blank
     * id returns the conversation list route.
     */
    fun buildChatRoute(
        conversationId: String,
        conversationType: ConversationType,
        conversationTitle: String,
        rawConversationId: String = ""
    ): String {
        val channelId = conversationId.trim()
        if (channelId.isBlank()) return "pages/conversationlist"

        val safeTitle = conversationTitle.trim().ifBlank { channelId }
        val safeRawConversationId = rawConversationId.trim().ifBlank {
            if (conversationType == ConversationType.GROUP) {
                "GROUP$channelId"
            } else {
                "C2Cuser_$channelId"
            }
        }

        // Each segment is URI-encoded, so a slash or space in a title cannot split the path.
        return "pages/chat/${Uri.encode(channelId)}/${Uri.encode(conversationType.value)}/${Uri.encode(
            safeTitle
        )}?rawConversationId=${Uri.encode(safeRawConversationId)}"
    }

    fun attachRoute(intent: Intent, route: String) {
        val normalized = route.trim()
        if (normalized.isBlank()) return
        intent.putExtra(EXTRA_PUSH_CHAT_ROUTE, normalized)
    }

    /**
     * Returns true when a route was found; removing the dedicated extra stops a later capture from
     * the same intent finding it there.
     */
    fun captureFromIntent(intent: Intent?): Boolean {
        val route = resolveRouteFromIntent(intent).orEmpty()
        if (route.isBlank()) return false

        setPendingRoute(route)
        intent?.removeExtra(EXTRA_PUSH_CHAT_ROUTE)
        return true
    }

    /**
     * When ext resolves to nothing, the newest remembered route still within its time limit is
     * used instead.
     */
    fun captureFromExt(ext: String): Boolean {
        val route = IMPushRouteResolver.resolveRouteFromExt(ext).orEmpty().trim()
        if (route.isBlank()) {
            clickableRouteForFallback()?.let {
                setPendingRoute(it)
                return true
            }
            return false
        }

        setPendingRoute(route)
        return true
    }

    /**
     * The key "ext:" plus source keeps only the latest route per source.
     */
    fun rememberRouteFromExt(ext: String, source: String): Boolean {
        val route = IMPushRouteResolver.resolveRouteFromExt(ext).orEmpty().trim()
        if (route.isBlank()) return false
        rememberClickableRoute(key = "ext:$source", route = route)
        return true
    }

    fun rememberNotificationRoute(notificationId: Int, route: String): Boolean {
        val normalized = route.trim()
        if (normalized.isBlank()) return false
        rememberClickableRoute(key = "notification:$notificationId", route = normalized)
        return true
    }

    /**
     * Reads and clears under the lock, so only one caller receives a given route.
     */
    fun consumePendingRoute(): String? {
        val route = synchronized(pendingRouteLock) {
            pendingRoute.also { pendingRoute = null }
        }.orEmpty().trim()
        return route.takeIf { it.isNotBlank() }
    }

    /**
     * Overwrites any pending route but emits no event and cancels no notifications.
     */
    fun requeuePendingRoute(route: String) {
        val normalized = route.trim()
        if (normalized.isBlank()) return
        synchronized(pendingRouteLock) { pendingRoute = normalized }
    }

    fun observeRoutes(): SharedFlow<String> = routeEvents.asSharedFlow()

    /**
     * The route is stored before it is emitted, so an observer that reacts by calling
     * consumePendingRoute finds it.
     */
    private fun setPendingRoute(route: String) {
        val normalized = route.trim()
        if (normalized.isBlank()) return
        forgetClickableRoutes(normalized)
        IMBackgroundMessageNotifier.cancelNotificationsForRoute(normalized)
        synchronized(pendingRouteLock) { pendingRoute = normalized }
        routeEvents.tryEmit(normalized)
    }

    private fun resolveRouteFromIntent(intent: Intent?): String? {
        if (intent == null) return null

        intent.getStringExtra(EXTRA_PUSH_CHAT_ROUTE)
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let { return it }

        intent.dataString
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let { candidate ->
                IMPushRouteResolver.resolveRouteFromExt(candidate)?.let { return it }
            }

        for (key in PUSH_PAYLOAD_EXTRA_KEYS) {
            val value = intent.getStringExtra(key)?.trim().orEmpty()
            if (value.isBlank()) continue

            IMPushRouteResolver.resolveRouteFromExt(value)?.let { return it }
        }
        return null
    }

    private fun rememberClickableRoute(key: String, route: String) {
        val normalizedRoute = route.trim()
        if (normalizedRoute.isBlank()) return

        synchronized(clickableRoutesLock) {
            pruneClickableRoutesLocked()
            clickableRoutes[key] = ClickableRoute(
                route = normalizedRoute,
                createdAtMs = System.currentTimeMillis()
            )
            // Drops entries from the front of the map until at most 32 are left.
            while (clickableRoutes.size > MAX_CLICKABLE_ROUTE_COUNT) {
                val firstKey = clickableRoutes.keys.firstOrNull() ?: break
                clickableRoutes.remove(firstKey)
            }
        }
    }

    private fun clickableRouteForFallback(): String? {
        val latest = synchronized(clickableRoutesLock) {
            pruneClickableRoutesLocked()
            // Picks the newest entry; returns null when nothing survives pruning.
            clickableRoutes.values.maxByOrNull { it.createdAtMs }
        }
        return latest?.route
    }

    private fun forgetClickableRoutes(route: String) {
        val normalizedRoute = route.trim()
        if (normalizedRoute.isBlank()) return

        synchronized(clickableRoutesLock) {
            val iterator = clickableRoutes.entries.iterator()
            while (iterator.hasNext()) {
                if (iterator.next().value.route == normalizedRoute) {
                    iterator.remove()
                }
            }
        }
    }

    /**
     * Callers must already hold clickableRoutesLock.
     */
    private fun pruneClickableRoutesLocked() {
        val now = System.currentTimeMillis()
        val iterator = clickableRoutes.entries.iterator()
        while (iterator.hasNext()) {
            val age = now - iterator.next().value.createdAtMs
            // A negative age, which happens if the clock moved backwards, also falls outside the
            // range and is removed.
            if (age !in 0..CLICKABLE_ROUTE_TTL_MS) {
                iterator.remove()
            }
        }
    }

    private data class ClickableRoute(
        val route: String,
        val createdAtMs: Long
    )
}
