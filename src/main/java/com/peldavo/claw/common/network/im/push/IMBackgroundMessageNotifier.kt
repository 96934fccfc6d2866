/*
 * Posts local notifications for incoming IM messages while the app is in the background, and
 * remembers which are shown so they can be cancelled later. notifyIfNeeded builds a chat route and
 * attaches it to the launcher intent. It uses the route's hash as both the notification id and the
 * PendingIntent request code. Only a notification that was posted successfully is recorded, both
 * in activeRoutes and in IMPushClickRouteStore. The cancel methods remove the map entry and the
 * system notification together.
 */
package com.peldavo.claw.common.network.im.push

import android.app.ActivityManager
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.peldavo.claw.R
import com.peldavo.claw.common.app.AppEnv
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.log.Logger
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageSenderType
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import java.util.concurrent.ConcurrentHashMap

/**
 * 应用不在前台时，为收到的 IM 消息发本地通知（每个会话一条）；点击通知经 IMPushClickRouteStore 打开该会话。
 */
object IMBackgroundMessageNotifier {
    private const val TAG = "IMBackgroundMessageNotifier"
    private const val CHANNEL_ID = "im_messages"

    /** Notification id to the chat route it opens, for the notifications still shown. */
    private val activeRoutes = ConcurrentHashMap<Int, String>()

    fun notifyIfNeeded(message: Message, conversationType: ConversationType) {
        // The method returns early for the user's own messages, retracted messages, a foreground
        // app, a missing context, disabled notifications or a missing launch intent.
        if (message.sender == MessageSenderType.USER || message.isRetracted || isAppInForeground()) return
        val context = runCatching { AppEnv.appContext() }.getOrNull() ?: return
        val manager = NotificationManagerCompat.from(context)
        if (!manager.areNotificationsEnabled()) return
        // The title falls back from the display name to the sender's user id to the conversation
        // id, each used only when the one before it is blank.
        val title = message.senderDisplayName.ifBlank { message.senderUserId }.ifBlank { message.conversationId }
        // Group routes get an empty title, so every message in a group yields the same route and
        // id, whoever sent it.
        val route = IMPushClickRouteStore.buildChatRoute(
            conversationId = message.conversationId,
            conversationType = conversationType,
            conversationTitle = if (conversationType == ConversationType.GROUP) "" else title,
        )
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        IMPushClickRouteStore.attachRoute(launch, route)
        // The same route gives the same id, so notify replaces the earlier notification, and
        // FLAG_UPDATE_CURRENT with the same request code refreshes the intent's extras.
        val id = route.hashCode()
        // Creating a channel that already exists is allowed; the channel keeps the importance it
        // was first created with.
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName(L10n.text(R.string.im_push_channel_name))
                .setDescription(L10n.text(R.string.im_push_channel_desc))
                .build(),
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(message.summaryText)
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(context, id, launch, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE),
            )
            .build()
        // A refused post is logged and not recorded, so there is nothing to cancel for it later.
        try {
            manager.notify(id, notification)
        } catch (e: SecurityException) {
            Logger.e(TAG, "notify refused: ${e.message.orEmpty()}")
            return
        }
        activeRoutes[id] = route
        IMPushClickRouteStore.rememberNotificationRoute(id, route)
    }

    fun cancelActiveMessageNotifications() {
        // The keys are copied first because cancel removes entries from the map during the loop.
        activeRoutes.keys.toList().forEach(::cancel)
    }

    fun cancelNotificationsForRoute(route: String) {
        // Only the argument is trimmed; stored routes are compared as they were saved.
        activeRoutes.filterValues { it == route.trim() }.keys.forEach(::cancel)
    }

    private fun cancel(id: Int) {
        activeRoutes.remove(id)
        // The map entry is already gone even if appContext throws here.
        runCatching { NotificationManagerCompat.from(AppEnv.appContext()).cancel(id) }
    }

    private fun isAppInForeground(): Boolean {
        val state = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(state)
        // A smaller importance value means more in the foreground; anything at or below
        // IMPORTANCE_FOREGROUND counts as foreground.
        return state.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }
}
