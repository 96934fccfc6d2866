/*
 * Holds the profile screen's state in Compose snapshot fields and fills them from the profile and
 * recharge APIs. refresh loads the profile first, then token stats and the first invite page, and
 * each of those two may fail on its own. The results are collected into one payload and assigned
 * together in onSuccess, so the fields change as a set. updateProfile uploads the avatar before
 * saving the profile. logout signs out of IM and then clears auth state. With no session, refresh
 * resets every field to its empty value.
 */
package com.peldavo.claw.pages.profile.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.chat.MainAgentSupport
import com.peldavo.claw.common.network.im.IMClient
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.profile.api.ProfileApi
import com.peldavo.claw.pages.profile.model.InviteDetails
import com.peldavo.claw.pages.profile.model.InviteRecord
import com.peldavo.claw.pages.profile.model.UserProfile
import com.peldavo.claw.pages.recharge.api.RechargeApi
import com.peldavo.claw.pages.recharge.model.TokenStats
import java.net.URLEncoder
import kotlinx.coroutines.launch

class ProfileViewModel(
    private val api: ProfileApi = ProfileApi(),
    private val rechargeApi: RechargeApi = RechargeApi(),
) : BaseViewModel() {
    private companion object {
        /**
         * Page size for the single invite page that refresh requests; later pages are never loaded
         * here.
         */
        private const val INVITE_PAGE_SIZE = 10
    }

    var profile by mutableStateOf<UserProfile?>(null)
        private set
    var tokenStats by mutableStateOf<TokenStats?>(null)
        private set
    var inviteCode by mutableStateOf("")
        private set

    var inviteLink by mutableStateOf("")
        private set
    var inviteRecords by mutableStateOf<List<InviteRecord>>(emptyList())
        private set
    var inviteDetails by mutableStateOf(InviteDetails.EMPTY)
        private set

    fun refresh(showLoading: Boolean = true) {
        if (!AuthState.hasSession()) {
            profile = null
            tokenStats = null
            inviteCode = ""
            inviteLink = ""
            inviteRecords = emptyList()
            inviteDetails = InviteDetails.EMPTY
            return
        }
        // The loading indicator appears only on a cold load. Once any field holds data,
        // refresh(true) passes false and the screen updates silently.
        val shouldShowLoading = showLoading && !hasRenderableProfileData()
        // Only getProfile is unguarded inside this block; the token and invite calls cannot make
        // it throw.
        launch(showLoading = shouldShowLoading, block = {
            val userProfile = api.getProfile(AuthState.userId())
            val resolvedTokenStats = runCatching {
                // A failure here leaves token stats null instead of aborting the refresh.
                rechargeApi.getTokenStats()
            }.getOrNull()
            val resolvedInviteDetails = runCatching {
                // A failure here falls back to EMPTY, so inviteRecords becomes an empty list.
                api.getInviteDetails(page = 1, pageSize = INVITE_PAGE_SIZE)
            }.getOrDefault(InviteDetails.EMPTY)
            val resolvedInviteCode = resolveInviteCode(userProfile)
            ProfileRefreshPayload(
                profile = userProfile,
                tokenStats = resolvedTokenStats,
                inviteCode = resolvedInviteCode,
                inviteLink = buildInviteLink(resolvedInviteCode),
                inviteRecords = resolvedInviteDetails.items,
                inviteDetails = resolvedInviteDetails,
            )
        }, onSuccess = { payload ->
            profile = payload.profile
            tokenStats = payload.tokenStats
            inviteCode = payload.inviteCode
            inviteLink = payload.inviteLink
            inviteRecords = payload.inviteRecords
            inviteDetails = payload.inviteDetails
        })
    }

    /**
     * Any one non-empty field counts. inviteDetails is compared to EMPTY by equality.
     */
    private fun hasRenderableProfileData(): Boolean {
        return profile != null ||
            tokenStats != null ||
            inviteCode.isNotBlank() ||
            inviteLink.isNotBlank() ||
            inviteRecords.isNotEmpty() ||
            inviteDetails != InviteDetails.EMPTY
    }

    fun updateProfile(nickname: String, avatar: String) {
        if (!AuthState.hasSession()) return
        // The avatar is resolved first because updateProfile needs its result. If either call
        // throws, the block ends before a profile is produced.
        launch(block = {
            val uploadedAvatar = api.ensureUploadedAvatar(
                userId = AuthState.userId(),
                avatar = avatar,
            )
            val updatedProfile = api.updateProfile(
                userId = AuthState.userId(),
                nickname = nickname,
                avatar = uploadedAvatar,
            )
            runCatching {
                // Errors from the nickname sync are ignored, so the saved profile is still
                // published.
                MainAgentSupport.syncMainAgentNickname(updatedProfile)
            }
            updatedProfile
        }, onSuccess = { updatedProfile ->
            profile = updatedProfile
        })
    }

    fun logout() {
        viewModelScope.launch {
            // Errors from the IM logout are swallowed, so auth state is still cleared and the
            // fields are reset.
            runCatching { IMClient.logout() }
            AuthState.clearAll()
            profile = null
            tokenStats = null
            inviteCode = ""
            inviteLink = ""
            inviteRecords = emptyList()
            inviteDetails = InviteDetails.EMPTY
        }
    }

    /**
     * A blank id gives a blank code, which buildInviteLink turns into an empty link.
     */
    private fun resolveInviteCode(
        profile: UserProfile,
    ): String {
        // The invite code is the profile's user id.
        return profile.id.trim()
    }

    private fun buildInviteLink(inviteCode: String): String {
        val normalizedInviteCode = inviteCode.trim()
        if (normalizedInviteCode.isBlank()) return ""

        val encodedCode = runCatching {
            // If encoding throws, the trimmed code is used unencoded.
            URLEncoder.encode(normalizedInviteCode, "UTF-8")
        }.getOrDefault(normalizedInviteCode)
        // Trailing slashes are stripped from the base so that exactly one slash precedes the path.
        // For example, a base ending in '/' with code 'ab' yields base + '/claw/register?ref=ab'.
        return "${AppConfig.inviteWebBaseUrl.trim().trimEnd('/')}/claw/register?ref=$encodedCode"
    }
}
