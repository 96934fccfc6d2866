/*
 * Holds the signed-in user's profile in Compose state and changes its nickname or avatar. Each
 * update sends both fields, taking the untouched one from the currently held profile, and replaces
 * profile with whatever the service returns. Without a session, refresh clears profile and the
 * updates return silently. Blank input raises a localized error instead of calling the service.
 */
package com.peldavo.claw.pages.profilesettings.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.profile.api.ProfileApi
import com.peldavo.claw.pages.profile.model.UserProfile

class ProfileSettingsViewModel(
    private val api: ProfileApi = ProfileApi(),
) : BaseViewModel() {
    var profile by mutableStateOf<UserProfile?>(null)
        private set

    fun refresh() {
        if (!AuthState.hasSession()) {
            profile = null
            return
        }
        launch(showLoading = false, block = { api.getProfile(AuthState.userId()) }, onSuccess = {
            profile = it
        })
    }

    fun updateNickname(nickname: String) {
        if (!AuthState.hasSession()) {
            return
        }
        val normalizedNickname = nickname.trim()
        if (normalizedNickname.isBlank()) {
            emitError(L10n.text(R.string.error_profile_nickname_required))
            return
        }
        // If no profile has loaded yet, the avatar falls back to an empty string.
        launch(showLoading = false, block = {
            api.updateProfile(AuthState.userId(), normalizedNickname, profile?.avatar ?: "")
        }, onSuccess = {
            profile = it
        })
    }

    fun updateAvatar(avatar: String) {
        if (!AuthState.hasSession()) {
            return
        }
        val normalizedAvatar = avatar.trim()
        if (normalizedAvatar.isBlank()) {
            // A blank avatar value is reported with the crop-failure message.
            emitError(L10n.text(R.string.pages_profile_avatar_crop_failed))
            return
        }
        // The value returned by ensureUploadedAvatar, not the raw input, is saved, and the
        // nickname falls back to an empty string when no profile is held.
        launch(showLoading = false, block = {
            val uploadedAvatar = api.ensureUploadedAvatar(AuthState.userId(), normalizedAvatar)
            api.updateProfile(AuthState.userId(), profile?.nickname ?: "", uploadedAvatar)
        }, onSuccess = {
            profile = it
        })
    }

    /**
     * Emits a non-blank error message for the UI; blank messages are ignored.
     */
    fun emitErrorForUi(message: String) {
        if (message.isBlank()) {
            return
        }
        emitError(message)
    }
}
