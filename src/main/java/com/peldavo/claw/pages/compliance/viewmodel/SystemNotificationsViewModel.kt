/*
 * Keeps the signed-in user's system notifications as Compose state and fetches single
 * notifications on request. Both calls first check AuthState for a session. Requests run through
 * the base view model's launch without a loading indicator. The list is sorted newest first by
 * createdAt.
 */
package com.peldavo.claw.pages.compliance.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.network.api.SystemNotificationItem
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.compliance.api.ComplianceApi

class SystemNotificationsViewModel(
    private val api: ComplianceApi = ComplianceApi()
) : BaseViewModel() {
    var notifications by mutableStateOf<List<SystemNotificationItem>>(emptyList())
        private set

    fun loadNotifications(markRead: Boolean = false) {
        // Without a session the list is cleared, so a signed-out screen shows nothing.
        if (!AuthState.hasSession()) {
            notifications = emptyList()
            return
        }
        // The items are fetched before they are marked read, so they still carry their earlier
        // unread flags. When markRead is true, onSuccess clears those flags on the local copies.
        launch(
            showLoading = false,
            block = {
                val authUserId = AuthState.userId()
                val items = api.getSystemNotifications(authUserId)
                if (markRead) api.markSystemNotificationsRead(authUserId)
                items
            },
            onSuccess = { items ->
                val sortedItems = items.sortedByDescending { it.createdAt }
                notifications = if (markRead) {
                    sortedItems.map { it.copy(unread = false) }
                } else {
                    sortedItems
                }
            }
        )
    }

    fun loadNotificationDetail(
        notificationId: String,
        onLoaded: (SystemNotificationItem?) -> Unit
    ) {
        if (!AuthState.hasSession()) {
            onLoaded(null)
            return
        }
        // Callers get a null through onLoaded both when there is no session and when the request
        // fails.
        launch(
            showLoading = false,
            block = { api.getSystemNotificationDetail(AuthState.userId(), notificationId) },
            onSuccess = { onLoaded(it) },
            onError = { onLoaded(null) }
        )
    }
}
