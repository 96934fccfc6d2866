/*
 * Exposes, as Compose state, the avatar URL of the signed-in user's main lobster. Construction
 * triggers loadMainLobsterAvatar, which checks the session, fetches the user's profiles through
 * GuideApi, and hands them to resolveMainLobsterAvatar. That resolver compares ids after
 * normalizeEntityId strips prefixes, and compares names case-insensitively.
 */
package com.peldavo.claw.pages.guide.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.guide.api.GuideApi

class GuideIntroViewModel(
    private val api: GuideApi = GuideApi(),
) : BaseViewModel() {

    /**
     * Backed by mutableStateOf so composables reading it recompose on change; an empty string
     * means no avatar is available.
     */
    var mainLobsterAvatarUrl by mutableStateOf("")
        private set

    init {
        // Runs during construction, so AuthState should already hold the session when the view
        // model is created.
        loadMainLobsterAvatar()
    }

    fun loadMainLobsterAvatar() {
        // Without a session, the URL is cleared immediately instead of keeping a stale avatar.
        if (!AuthState.hasSession()) {
            mainLobsterAvatarUrl = ""
            return
        }
        val userId = AuthState.userId().trim()
        // A blank user id returns without clearing, so any previously loaded URL stays.
        if (userId.isBlank()) return
        launch(
            false,
            { api.getLobsters(userId) },
            { profiles ->
                mainLobsterAvatarUrl = resolveMainLobsterAvatar(
                    profiles = profiles,
                    mainClawId = AuthState.clawId(),
                    mainClawName = AuthState.clawName(),
                )
            },
        )
    }

    // Prefers the profile matching the main claw by id, then by name, then the first one;
    // falls back to any profile that has an avatar.
    private fun resolveMainLobsterAvatar(
        profiles: List<ClawProfile>,
        mainClawId: String,
        mainClawName: String,
    ): String {
        if (profiles.isEmpty()) return ""
        val normalizedClawId = normalizeEntityId(mainClawId).lowercase()
        val normalizedClawName = mainClawName.trim().lowercase()

        // Example: a main claw id of "claw_ABC" normalizes to "abc", which matches a profile whose
        // botId is "bot_abc".
        val selected = profiles.firstOrNull { profile ->
            if (normalizedClawId.isNotBlank()) {
                val id = normalizeEntityId(profile.id).lowercase()
                val botId = normalizeEntityId(profile.botId).lowercase()
                id == normalizedClawId || botId == normalizedClawId
            } else {
                false
            }
        } ?: profiles.firstOrNull { profile ->
            normalizedClawName.isNotBlank() && profile.name.trim().lowercase() == normalizedClawName
        } ?: profiles.first()
        val selectedAvatar = selected.avatarUrl?.trim().orEmpty()
        if (selectedAvatar.isNotBlank()) return selectedAvatar
        // This fallback can return another profile's avatar when the selected one has none.
        return profiles.firstNotNullOfOrNull { profile ->
            profile.avatarUrl?.trim()?.takeIf { it.isNotBlank() }
        } ?: ""
    }

    // Strips a known entity prefix (case-insensitive) so ids of different kinds can be compared.
    private fun normalizeEntityId(rawId: String): String {
        var id = rawId.trim()
        if (id.isBlank()) return ""
        when {
            // At most one prefix is removed, except for "C2C", which recurses; "c2c_" is tested
            // first, so "c2c_user_1" yields "user_1".
            id.startsWith("lobster_", ignoreCase = true) -> id = id.substring("lobster_".length)
            id.startsWith("claw_", ignoreCase = true) -> id = id.substring("claw_".length)
            id.startsWith("bot_", ignoreCase = true) -> id = id.substring("bot_".length)
            id.startsWith("user_", ignoreCase = true) -> id = id.substring("user_".length)
            id.startsWith("c2c_", ignoreCase = true) -> id = id.substring("c2c_".length)
            id.startsWith("C2C", ignoreCase = true) -> {
                // Example: "C2Cbot_x" becomes "bot_x", and the recursive call then yields "x".
                id = normalizeEntityId(id.substring("C2C".length))
            }
        }
        return id
    }
}
