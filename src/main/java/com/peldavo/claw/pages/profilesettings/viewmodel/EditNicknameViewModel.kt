/*
 * Keeps an editable nickname draft in Compose state and saves it to the profile service. refresh
 * loads the signed-in user's profile and seeds the draft together with the remembered nickname and
 * avatar. submit compares the trimmed draft with that remembered nickname and calls the service
 * only when they differ. Without a session, refresh clears all three values and submit does
 * nothing.
 */
package com.peldavo.claw.pages.profilesettings.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.chat.MainAgentSupport
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.profile.api.ProfileApi

class EditNicknameViewModel(
    private val api: ProfileApi = ProfileApi(),
) : BaseViewModel() {

    var input by mutableStateOf("")
        private set

    private var currentNickname by mutableStateOf("")
    private var currentAvatar by mutableStateOf("")

    /**
     * Both sides are compared trimmed, so "  Ann " against a loaded "Ann" gives false.
     */
    val canSubmit: Boolean
        get() = input.trim().isNotBlank() && input.trim() != currentNickname

    fun refresh() {
        if (!AuthState.hasSession()) {
            input = ""
            currentNickname = ""
            currentAvatar = ""
            return
        }
        launch(showLoading = false, block = { api.getProfile(AuthState.userId()) }, onSuccess = { profile ->
            currentNickname = profile.nickname.trim()
            currentAvatar = profile.avatar
            input = currentNickname
        })
    }

    fun updateInput(value: String) {
        // The draft is cut to 20 characters here, but trimming waits until submit.
        input = value.take(20)
    }

    fun submit(onSuccess: () -> Unit) {
        if (!AuthState.hasSession()) {
            return
        }
        val nickname = input.trim()
        if (nickname.isBlank()) {
            emitError(L10n.text(R.string.error_profile_nickname_required))
            return
        }
        // An unchanged name skips the network call but still reports success to the caller.
        if (nickname == currentNickname) {
            onSuccess()
            return
        }
        // The remembered avatar is sent back unchanged, and any failure of the agent nickname sync
        // is swallowed by runCatching so the save still completes.
        launch(showLoading = false, block = {
            api.updateProfile(AuthState.userId(), nickname, currentAvatar).also { profile ->
                runCatching { MainAgentSupport.syncMainAgentNickname(profile) }
            }
        }, onSuccess = { profile ->
            currentNickname = profile.nickname.trim()
            currentAvatar = profile.avatar
            input = currentNickname
            onSuccess()
        })
    }

}
