/*
 * Keeps a Compose-observed list of the signed-in user's teams, filled from a per-user JSON cache
 * before a network fetch and saved back to that cache after each successful fetch. refresh drives
 * the flow: with no session it clears the list; otherwise it restores the cache if the list is
 * empty, then starts the fetch. createTeam calls refresh only after creation succeeds.
 */
package com.peldavo.claw.pages.teams.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.storage.ApiCacheManager
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.teams.api.TeamsApi
import com.peldavo.claw.pages.teams.model.Team
import com.google.gson.Gson

/**
 * 团队列表页 ViewModel。
 *
 * 负责协调 TeamsApi 和 Compose 状态，处理登录态读取、缓存恢复、刷新、
 * 创建团队后的列表刷新以及缓存持久化。
 *
 * @see TeamsApi
 * @see ApiCacheManager
 */
class TeamsViewModel(private val api: TeamsApi = TeamsApi()) : BaseViewModel() {
    private val gson = Gson()

    /**
     * Only this view model assigns the list, and Compose readers recompose on each assignment.
     */
    var teams by mutableStateOf(listOf<Team>())
        private set

    /** 刷新团队列表；未登录时清空，先用缓存填充空列表。 */
    fun refresh() {
        if (!AuthState.hasSession()) {
            teams = emptyList()
            return
        }
        // Shows cached teams while the request runs; a list that already has teams is not
        // overwritten.
        restoreTeamsCacheIfNeeded()

        launch(
            block = {
                api.getTeams(AuthState.userId())
            },
            onSuccess = {
                teams = it
                persistTeamsCache()
            }
        )
    }

    /** 创建成功后重新拉取团队列表。 */
    fun createTeam(name: String) {
        if (!AuthState.hasSession()) return
        val target = name.trim()
        // Names that are blank after trimming send no request.
        if (target.isBlank()) return

        launch(
            false,
            block = {
                api.createTeam(AuthState.userId(), target)
            },
            onSuccess = {
                refresh()
            }
        )
    }

    private fun restoreTeamsCacheIfNeeded() {
        if (teams.isNotEmpty()) return
        val raw = ApiCacheManager.getTeamsCache(AuthState.userId())
        if (raw.isBlank()) return
        // Malformed cached JSON gives null here, so the list stays unchanged.
        val snapshot = runCatching {
            gson.fromJson(raw, TeamsCacheSnapshot::class.java)
        }.getOrNull() ?: return
        if (snapshot.teams.isNotEmpty()) {
            teams = snapshot.teams
        }
    }

    private fun persistTeamsCache() {
        val uid = AuthState.userId()
        // A blank user id skips saving.
        if (uid.isBlank()) return
        val raw = runCatching {
            gson.toJson(
                TeamsCacheSnapshot(
                    teams = teams,
                    cachedAt = System.currentTimeMillis()
                )
            )
        }.getOrNull() ?: return
        ApiCacheManager.saveTeamsCache(uid, raw)
    }

    private data class TeamsCacheSnapshot(
        val teams: List<Team> = emptyList(),
        val cachedAt: Long = 0L
    )
}
