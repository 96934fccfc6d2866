/*
 * Holds the Compose state for the profile completion screen and moves it through loading, editing
 * and submission. On creation it loads the server profile when a session exists, filling in the
 * nickname, avatar and birth date. The update methods change that state as the user edits. submit
 * checks the nickname, the birth date and a minimum age of 14, then in one background block
 * uploads the avatar, saves the profile, finds or creates the main agent and syncs its nickname.
 * On success it stores the results in AuthState and raises continueToNext; the consume methods
 * reset that flag and ageBlocked.
 */
package com.peldavo.claw.pages.profilesetup.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.chat.MainAgentSupport
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.log.Logger
import com.peldavo.claw.common.ui.DefaultAvatarCatalog
import com.peldavo.claw.common.util.DisplayNameResolver
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.profile.api.ProfileApi
import com.peldavo.claw.pages.profile.model.UserProfile
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.ZoneId

/**
 * 资料完善页状态容器
 */
class ProfileSetupViewModel(
    private val api: ProfileApi = ProfileApi()
) : BaseViewModel() {
    var nickname by mutableStateOf("")
        private set
    var avatarFallback by mutableStateOf(L10n.text(R.string.pages_profilesetup_avatar_fallback_default))
        private set
    /**
     * The starting token comes from the session user id, or "user" when there is no id;
     * refreshProfile may replace it.
     */
    var avatarUrl by mutableStateOf(defaultUserAvatarToken())
        private set
    /**
     * A one-shot navigation flag; only a successful submit sets it true.
     */
    var continueToNext by mutableStateOf(false)
        private set
    /**
     * Where to go after submit; a pending post-login chat route replaces this default.
     */
    var continueRoute by mutableStateOf("pages/conversationlist")
        private set
    /**
     * Defaults to local midnight thirty years ago, so a new screen passes the birth-date check
     * without input; refreshProfile only overrides it with a positive value from AuthState.
     */
    var birthDateMillis by mutableStateOf<Long?>(defaultBirthDateMillis())
        private set
    var ageBlocked by mutableStateOf(false)
        private set

    /**
     * Mirrors the first two checks in submit but not the age check, so an enabled button can still
     * end in ageBlocked.
     */
    val canSubmit: Boolean
        get() = nickname.trim().isNotBlank() && birthDateMillis != null

    init {
        // 页面进入时拉取服务端资料。
        refreshProfile()
    }

    fun updateNickname(value: String) {
        nickname = value
        // The placeholder follows every edit, e.g. "  Anna" gives "A".
        avatarFallback = buildAvatarFallback(value)
    }

    fun refreshProfile() {
        // With no session there is nothing to fetch, so only the placeholder is rebuilt from the
        // current nickname.
        if (!AuthState.hasSession()) {
            avatarFallback = buildAvatarFallback(nickname)
            return
        }
        // On success the nickname may be blanked by resolveProfileSetupNickname. A blank server
        // avatar falls back to a default token keyed by user id or the resolved nickname. The
        // birth date is read from AuthState, not from the response.
        launch(
            false,
            block = { api.getProfile(AuthState.userId()) },
            onSuccess = { profile ->
                // 昵称与账号的 phone/email 相同时不回填。
                nickname = resolveProfileSetupNickname(
                    nickname = profile.nickname,
                    phone = profile.phone,
                    email = profile.email
                )
                avatarUrl = profile.avatar.trim().ifBlank { defaultUserAvatarToken(nickname) }
                AuthState.profileBirthDateMillis().takeIf { it > 0L }?.let { birthDateMillis = it }
                avatarFallback = buildAvatarFallback(nickname)
            },
            onError = {
                // 加载失败时只刷新头像占位文字。
                avatarFallback = buildAvatarFallback(nickname)
            }
        )
    }

    fun updateAvatar(value: String) {
        val normalized = value.trim()
        // A blank value counts as a failed crop: the previous avatar stays and an error is
        // emitted.
        if (normalized.isBlank()) {
            emitError(L10n.text(R.string.pages_profile_avatar_crop_failed))
            return
        }
        avatarUrl = normalized
    }

    fun submit() {
        val normalizedNickname = nickname.trim()
        if (normalizedNickname.isBlank()) {
            emitError(L10n.text(R.string.error_profile_nickname_required))
            return
        }
        // Copied to a local so the null check holds, and so onSuccess saves the date that was
        // validated even if the picker changes it later.
        val selectedBirthDateMillis = birthDateMillis
        if (selectedBirthDateMillis == null) {
            emitError(L10n.text(R.string.pages_profile_birth_required))
            return
        }
        // An underage date only sets ageBlocked; no error message is emitted.
        if (!isAtLeast14YearsOld(selectedBirthDateMillis)) {
            ageBlocked = true
            return
        }
        // Without a session, submit stops silently after validation.
        if (!AuthState.hasSession()) return
        val userId = AuthState.userId()
        val avatar = avatarUrl.trim().ifBlank {
            DefaultAvatarCatalog.defaultUserToken(userId.ifBlank { normalizedNickname })
        }
        // The avatar is uploaded before updateProfile so the profile stores the resolved avatar. A
        // failed getLobsters is caught: the cached claw profile is left untouched and a main agent
        // is created. If the nickname sync fails, the agent from before the sync is kept.
        launch(block = {
            // 先提交用户资料，再处理主角色。
            val resolvedAvatar = api.ensureUploadedAvatar(userId,avatar)
            val profile = api.updateProfile(userId, normalizedNickname, resolvedAvatar)
            val clawsResult = runCatching { api.getLobsters(userId) }
            val existingClaws = clawsResult.getOrNull()
            val hasExistingClaws = !existingClaws.isNullOrEmpty()
            val existingClaw = if (clawsResult.isSuccess) {
                // Only a successfully fetched list is searched; a failed fetch leaves null, which
                // leads to creation below.
                MainAgentSupport.selectMainAgent(clawsResult.getOrDefault(emptyList()))
            } else {
                null
            }
            if (clawsResult.isSuccess) {
                if (existingClaw != null) {
                    AuthState.saveClawProfile(
                        clawId = existingClaw.id,
                        clawName = existingClaw.name
                    )
                    AuthState.saveMainAgentStatus(existingClaw.status)
                } else {
                    // The list loaded but held no main agent, so the cached claw id is cleared
                    // before a new agent is created.
                    AuthState.clearClawProfile()
                }
            }
            // 没有可用主角色时在此创建。
            val mainAgent = existingClaw
                ?: MainAgentSupport.ensureMainAgentCreated(profile)
            val syncedMainAgent = runCatching { MainAgentSupport.syncMainAgentNickname(profile) }
                .getOrNull() ?: mainAgent
            ProfileSetupSubmitPayload(
                claw = syncedMainAgent,
                claimedDuringProfileSetup = !hasExistingClaws && syncedMainAgent.id.trim().isNotBlank()
            )
        }, onSuccess = {
            Logger.d(
                TAG,
                "profile submit success userId=$userId claimedDuringProfileSetup=${it.claimedDuringProfileSetup} clawId=${it.claw.id} clawStatus=${it.claw.status}"
            )
            nickname = normalizedNickname
            avatarFallback = buildAvatarFallback(nickname)
            AuthState.saveProfileBirthDateMillis(selectedBirthDateMillis)
            AuthState.saveProfileSetupCompleted(true)
            AuthState.saveClawProfile(
                clawId = it.claw.id,
                clawName = it.claw.name.ifBlank { MainAgentSupport.displayAgentTitle(nickname) }
            )
            AuthState.saveMainAgentStatus(it.claw.status)
            val pendingRoute = AuthState.postLoginChatRoute()
            continueRoute = pendingRoute.ifBlank { "pages/conversationlist" }
            if (pendingRoute.isNotBlank()) {
                // The pending route is used once, so a later submit falls back to the conversation
                // list.
                AuthState.clearPostLoginChatRoute()
            }
            Logger.d(
                TAG,
                "profile continueRoute=$continueRoute pendingPostLoginRoute=${pendingRoute.isNotBlank()}"
            )
            continueToNext = true
        }, onError = {
            // 提交失败时不推进引导流程。
            Logger.e(TAG, "profile submit failed")
        })
    }

    fun consumeContinueEvent() {
        // Resetting lets the flag fire once per successful submit.
        continueToNext = false
    }

    fun updateBirthDate(millis: Long) {
        birthDateMillis = millis
        if (AuthState.hasSession()) {
            // Stored right away so a later refreshProfile, which reads AuthState, keeps the
            // choice.
            AuthState.saveProfileBirthDateMillis(millis)
        }
    }

    fun consumeAgeBlockedEvent() {
        // Resetting lets each underage submit raise the flag again.
        ageBlocked = false
    }

    private fun buildAvatarFallback(rawName: String): String {
        val trimmedName = rawName.trim()
        if (trimmedName.isBlank()) {
            return L10n.text(R.string.pages_profilesetup_avatar_fallback_blank)
        }
        // The first character of the trimmed name serves as the avatar placeholder.
        return trimmedName.take(1)
    }

    // 昵称与手机号/邮箱相同时视为未填写。
    private fun resolveProfileSetupNickname(
        nickname: String,
        phone: String,
        email: String
    ): String {
        val normalizedNickname = nickname.trim()
        if (normalizedNickname.isBlank()) return ""
        val normalizedPhone = phone.trim()
        if (normalizedPhone.isNotBlank() && normalizedNickname == normalizedPhone) return ""
        val normalizedEmail = email.trim()
        if (normalizedEmail.isNotBlank() && normalizedNickname.equals(normalizedEmail, ignoreCase = true)) return ""
        return DisplayNameResolver.sanitizeNickname(normalizedNickname)
    }

    private fun isAtLeast14YearsOld(birthDateMillis: Long): Boolean {
        val birthDate = Instant.ofEpochMilli(birthDateMillis)
            .atZone(ZoneId.systemDefault())
            .toLocalDate()
        // Period counts only whole years in the device time zone, so someone who turns 14 tomorrow
        // gets 13 and is blocked.
        return Period.between(birthDate, LocalDate.now()).years >= 14
    }

    private fun defaultBirthDateMillis(): Long {
        return LocalDate.now().minusYears(30)
            .atStartOfDay(ZoneId.systemDefault())
            .toInstant()
            .toEpochMilli()
    }

    private fun defaultUserAvatarToken(fallbackNickname: String = ""): String {
        // Tries the user id, then the trimmed nickname, then the literal "user", so the catalog
        // never gets a blank key.
        val userIdentity = AuthState.userId().ifBlank { fallbackNickname.trim() }.ifBlank { "user" }
        return DefaultAvatarCatalog.defaultProfileSetupUserToken(userIdentity)
    }

    /** 资料提交结果：主角色，以及它是否在资料设置中领取。 */
    private data class ProfileSetupSubmitPayload(
        val claw: ClawProfile,
        val claimedDuringProfileSetup: Boolean
    )

    fun emitErrorForUi(message: String) {
        /**
         * Blank messages are dropped, so no empty error reaches the UI.
         */
        if (message.isBlank()) return
        emitError(message)
    }

    private companion object {
        const val TAG = "ProfileSetupViewModel"
    }
}
