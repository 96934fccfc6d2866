/*
 * Holds the state of a screen for creating a claw (name, avatar, result route) and submits it.
 * adopt() checks the trimmed name and picks an avatar. It passes that avatar through
 * profileApi.ensureUploadedAvatar, then calls api.adopt. On success it sets the route for the next
 * screen. If setContinueToShareAfterCreate(true) was called, the created profile is handed to
 * DiscoverShareAgentLaunchBridge and the route leads to its share detail page; otherwise it leads
 * to a chat with the new agent. adoptSuccess becomes true only after the route fields are set.
 */
package com.peldavo.claw.pages.adoptclaw.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.ui.DefaultAvatarCatalog
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.adoptclaw.api.AdoptClawApi
import com.peldavo.claw.pages.adoptclaw.model.AdoptClawRequest
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.discover.viewmodel.DiscoverShareAgentLaunchBridge
import com.peldavo.claw.pages.discover.viewmodel.DiscoverShareAgentLaunchRequest
import com.peldavo.claw.pages.profile.api.ProfileApi
import java.net.URLEncoder

class AdoptClawViewModel(
    private val api: AdoptClawApi = AdoptClawApi(),
    private val profileApi: ProfileApi = ProfileApi(),
) : BaseViewModel() {

    var clawName by mutableStateOf("")
        private set

    /**
     * Computed once at construction, while clawName is still empty, so the seed is the user id or
     * "lobster".
     */
    var avatarUrl: String by mutableStateOf(defaultClawAvatarToken())

    var adoptSuccess: Boolean by mutableStateOf(false)
        private set

    var successRoute: String by mutableStateOf("pages/conversationlist")
        private set

    var shouldClearShareAgentListOnSuccess: Boolean by mutableStateOf(false)
        private set

    /**
     * A plain field read only inside onSuccess, so the value set by the time the request completes
     * decides the route.
     */
    private var continueToShareAfterCreate: Boolean = false

    val canAdopt: Boolean get() = clawName.trim().isNotBlank()

    fun setContinueToShareAfterCreate(enabled: Boolean) {
        continueToShareAfterCreate = enabled
    }

    fun updateClawName(value: String) {
        // Truncates before trimming, so leading spaces count toward the limit; a 15-character
        // input keeps its first 12 characters.
        clawName = value.take(MAX_CLAW_NAME_LENGTH)
    }

    fun updateAvatar(value: String) {
        val cleaned = value.trim()
        // A blank value reports an error and keeps the previous avatar.
        if (cleaned.isBlank()) {
            emitError(L10n.text(R.string.pages_profile_avatar_crop_failed))
            return
        }
        avatarUrl = cleaned
    }

    fun emitErrorForUi(message: String) {
        if (message.isBlank()) return
        emitError(message)
    }

    fun adopt() {
        val userId = AuthState.userId()
        val name = clawName.trim()
        if (name.isBlank()) {
            emitError(L10n.text(R.string.error_claw_name_required))
            return
        }
        // If the avatar was cleared, it falls back to a token seeded by the user id, or by the
        // name when no user is signed in.
        val avatar = avatarUrl.trim().ifBlank {
            DefaultAvatarCatalog.defaultLobsterToken(
                seed = if (userId.isBlank()) name else userId,
            )
        }
        // A var so onSuccess sees the value returned by ensureUploadedAvatar; it stays the local
        // avatar if that call is never reached.
        var submittedAvatar = avatar
        launch(
            block = {
                submittedAvatar = profileApi.ensureUploadedAvatar(userId, avatar)
                api.adopt(
                    userId = userId,
                    request = AdoptClawRequest(
                        name = name,
                        avatarUrl = submittedAvatar,
                        lobsterType = "agent",
                    ),
                )
            },
            onSuccess = { profile ->
                shouldClearShareAgentListOnSuccess = continueToShareAfterCreate
                successRoute = if (continueToShareAfterCreate) {
                    // Blank fields in the returned profile are filled from the submitted name and
                    // avatar and the "agent" type.
                    val agentName = profile.name.trim().ifBlank { name }
                    val agentAvatar = profile.avatarUrl.trim().ifBlank { submittedAvatar }
                    val lobsterType = profile.lobsterType.trim().ifBlank { "agent" }
                    // The request is submitted before the route is returned, so the detail page
                    // can find it when it opens.
                    DiscoverShareAgentLaunchBridge.submit(
                        DiscoverShareAgentLaunchRequest(
                            preferredAgentId = profile.id,
                            openDetailsForPreferred = true,
                            createdAgent = profile.copy(
                                name = agentName,
                                avatarUrl = agentAvatar,
                                lobsterType = lobsterType,
                            ),
                        ),
                    )
                    "pages/discover/share-agent/detail/${profile.id.trim().encodeUrlPath()}"
                } else {
                    buildChatRoute(profile, name)
                }
                adoptSuccess = true
            },
        )
    }

    private fun buildChatRoute(profile: ClawProfile, fallbackName: String): String {
        val agentId = profile.id.trim()
        // Without an id no chat can be addressed, so this falls back to the conversation list.
        if (agentId.isBlank()) return "pages/conversationlist"
        val name = profile.name.trim().ifBlank { fallbackName }
        // An id "42" gives "lobster_42"; "LOBSTER_7" is kept as it is because the prefix check
        // ignores case.
        val rawConversationId = if (agentId.startsWith("lobster_", ignoreCase = true)) {
            agentId
        } else {
            "lobster_$agentId"
        }
        return "pages/chat/${agentId.encodeUrlPath()}/${ConversationType.LOBSTER.value.encodeUrlPath()}/${name.encodeUrlPath()}?rawConversationId=${rawConversationId.encodeUrlPath()}"
    }

    /**
     * Uses form encoding, so spaces become "+" rather than "%20".
     */
    private fun String.encodeUrlPath(): String = URLEncoder.encode(this, "UTF-8")

    private fun defaultClawAvatarToken(): String {
        // Seed from the user id, then the claw name, then a fixed fallback.
        val seed = AuthState.userId()
            .ifBlank { clawName.trim() }
            .ifBlank { "lobster" }
        return DefaultAvatarCatalog.defaultLobsterToken(seed)
    }

    companion object {
        private const val MAX_CLAW_NAME_LENGTH = 12
    }
}
