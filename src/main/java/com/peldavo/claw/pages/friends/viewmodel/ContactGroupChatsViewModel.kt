/*
 * Holds the signed-in user's group chat list as Compose state, loaded through FriendsApi and
 * mirrored in a per-user JSON cache. refresh checks the session first, then either empties both
 * the list and the cache (outside mock mode) or fills the list from the cache, and finally fetches
 * groups. On success the fetched groups replace the list and are saved back as a timestamped
 * snapshot.
 */
package com.peldavo.claw.pages.friends.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.storage.ApiCacheManager
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.conversationlist.model.GroupInfo
import com.peldavo.claw.pages.friends.api.FriendsApi
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ContactGroupChatsViewModel(
    private val api: FriendsApi = FriendsApi()
) : BaseViewModel() {

    private val gson = Gson()

    var groups by mutableStateOf<List<GroupInfo>>(emptyList())
        private set

    fun refresh() {
        val realDataMode = ensureRealDataMode()
        // Without a session the list is emptied and no cache or network work happens.
        if (!AuthState.hasSession()) {
            groups = emptyList()
            return
        }

        if (realDataMode) {
            groups = emptyList()
            clearGroupsCache()
        } else {
            // Cached groups show only until the fetch succeeds.
            restoreGroupsCacheIfNeeded()
        }

        launch(
            showLoading = false,
            block = { api.getGroups(AuthState.userId()) },
            onSuccess = { loadedGroups ->
                groups = loadedGroups
                persistGroupsCache()
            }
        )
    }

    private fun restoreGroupsCacheIfNeeded(force: Boolean = false) {
        if (!AuthState.hasSession()) return
        // Unless force is set, cached data never overwrites a list that already has groups.
        if (!force && groups.isNotEmpty()) return

        val userId = AuthState.userId().trim()
        if (userId.isBlank()) return

        val cachedJson = ApiCacheManager.getContactGroupsCache(userId)
        if (cachedJson.isBlank()) return

        // A malformed cache gives null and is skipped rather than thrown.
        val snapshot = runCatching { gson.fromJson(cachedJson, ContactGroupsCacheSnapshot::class.java) }.getOrNull()
            ?: return

        // An empty cached list leaves the current list as it is.
        if (snapshot.groups.isNotEmpty()) {
            groups = snapshot.groups
        }
    }

    private fun persistGroupsCache() {
        if (!AuthState.hasSession()) return
        val userId = AuthState.userId().trim()
        if (userId.isBlank()) return

        // The user id is read before the IO launch, so the save goes to the user who was signed in
        // when the fetch finished.
        val json = runCatching {
            gson.toJson(ContactGroupsCacheSnapshot(groups = groups, cachedAt = System.currentTimeMillis()))
        }.getOrNull() ?: return

        viewModelScope.launch(Dispatchers.IO) {
            ApiCacheManager.saveContactGroupsCache(userId, json)
        }
    }

    private fun clearGroupsCache() {
        val userId = AuthState.userId().trim()
        if (userId.isBlank()) return
        // Writing an empty string marks the cache as cleared, since the restore step skips blank
        // JSON.
        ApiCacheManager.saveContactGroupsCache(userId, "")
    }

    // Real-data mode is the backend mode: outside mock mode the cache is cleared and the list
    // reloaded, so mock groups never show against the real backend.
    private fun ensureRealDataMode(): Boolean = !AppConfig.isMockMode

    /**
     * Every field has a default, so Kotlin generates a no-arg constructor, and missing JSON fields
     * keep these defaults.
     */
    private data class ContactGroupsCacheSnapshot(
        val groups: List<GroupInfo> = emptyList(),
        val cachedAt: Long = 0L
    )
}
