/*
 * Decides where the app goes after the splash screen and publishes that route as a nullable string
 * in a StateFlow. Construction starts the work: a fixed minimum delay, then local AuthState
 * checks, then a fetch of the agent list and the user profile, all under one timeout. The fetch
 * results are written back into AuthState: the cached claw profile is saved or cleared, or
 * everything is cleared on a 401. Any error or timeout falls back to a route chosen only from
 * local state. The UI reads navigateTo and calls onNavigated once it has acted on the route.
 */
package com.peldavo.claw.pages.splash.viewmodel

import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.chat.MainAgentSupport
import com.peldavo.claw.common.log.Logger
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.profile.api.ProfileApi
import com.peldavo.claw.pages.profile.model.UserProfile
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import retrofit2.HttpException

/**
 * 启动闪屏页 ViewModel。
 *
 * 根据本地会话、隐私协议与服务端资料决定下一步导航目标：
 *   1. 无会话或未同意隐私协议 / 会话已失效 → pages/login
 *   2. 邮箱身份且未绑定手机号              → pages/profile/bind-phone?fromLogin=1
 *   3. 资料未完善                          → pages/profile/setup
 *   4. 其他                                → pages/conversationlist
 */
class SplashViewModel(
    private val profileApi: ProfileApi = ProfileApi(),
) : BaseViewModel() {

    companion object {
        private const val TAG = "SplashViewModel"
        /**
         * The timeout starts after the minimum splash delay, so a route is emitted within about
         * 8.8 seconds.
         */
        private const val STARTUP_ROUTE_TIMEOUT_MS = 8_000L
        private const val SPLASH_MIN_DURATION_MS = 800L
    }

    /**
     * Null means nothing to navigate to. A route stays here until onNavigated clears it, so a new
     * collector still receives it.
     */
    private val _navigateTo = MutableStateFlow<String?>(null)
    val navigateTo: StateFlow<String?> = _navigateTo.asStateFlow()

    init {
        // Each new instance runs the startup check once.
        checkAuthAndNavigate()
    }

    private fun checkAuthAndNavigate() {
        launch(
            false,
            block = {
                Logger.d(TAG, "splash startup begin hasSession=${AuthState.hasSession()} userId=${AuthState.userId().take(8)}")
                delay(SPLASH_MIN_DURATION_MS)
                withTimeout(STARTUP_ROUTE_TIMEOUT_MS) {
                    // The when is the value of the timeout block, so every branch yields the route
                    // string.
                    when {
                        !AuthState.hasSession() -> "pages/login"
                        !AuthState.hasAcceptedPrivacyAgreement() -> "pages/login"
                        else -> {
                            val userId = AuthState.userId()
                            var hasClawProfile = AuthState.hasClawProfile()
                            // A failed agent fetch is kept as a Result instead of being thrown, so
                            // the profile fetch still runs.
                            val lobsterProfiles = startupRunCatching { profileApi.getLobsters(userId) }
                            val mainAgent = MainAgentSupport.selectMainAgent(lobsterProfiles.getOrNull().orEmpty())
                            if (mainAgent != null) {
                                AuthState.saveClawProfile(mainAgent.id, mainAgent.name)
                                AuthState.saveMainAgentStatus(mainAgent.status)
                                hasClawProfile = true
                            } else if (lobsterProfiles.isSuccess) {
                                // The cache is cleared only when the list loaded but held no main
                                // agent. After a failed fetch the cached claw profile is kept.
                                AuthState.clearClawProfile()
                                hasClawProfile = false
                            }
                            val profileResult = startupRunCatching { profileApi.getProfile(userId) }
                            val profile = profileResult.getOrNull()
                            // The profile error is checked first. The agent-list error is used
                            // only when the profile loaded, so a 401 from either call logs the
                            // user out.
                            val startupError = profileResult.exceptionOrNull()
                                ?: lobsterProfiles.exceptionOrNull()
                            if (isUnauthorizedError(startupError)) {
                                Logger.e(TAG, "splash startup unauthorized, clear local session", startupError)
                                AuthState.clearAll()
                                return@withTimeout "pages/login"
                            } else if (profile == null && startupError != null) {
                                // Other failures are only logged. With a null profile, both checks
                                // below are false and the route falls to conversationlist.
                                Logger.e(TAG, "splash startup validation unavailable", startupError)
                            }
                            // The session is read again after the suspending calls. If it is gone
                            // by then, the user goes to login.
                            if (!AuthState.hasSession()) {
                                return@withTimeout "pages/login"
                            }
                            val profileSetupCompleted = AuthState.isProfileSetupCompleted()
                            val emailIdentityWithoutPhone = profile?.let {
                                // For example, email "x@y" with a blank phone "  " gives true, and
                                // that sends the user to bind-phone before the setup check.
                                it.email.trim().isNotBlank() && it.phone.trim().isBlank()
                            } ?: false
                            val needsProfileSetup = profile?.let { !hasRealNickname(it) } ?: false
                            val targetRoute = when {
                                emailIdentityWithoutPhone -> "pages/profile/bind-phone?fromLogin=1"
                                // Setup needs both conditions: the local flag is not completed and
                                // the server nickname is missing or a placeholder.
                                !profileSetupCompleted && needsProfileSetup -> "pages/profile/setup"
                                else -> "pages/conversationlist"
                            }
                            Logger.d(TAG, "splash startup route=$targetRoute hasClawProfile=$hasClawProfile requiresPhoneBinding=$emailIdentityWithoutPhone requiresProfileSetup=${!profileSetupCompleted && needsProfileSetup}")
                            targetRoute
                        }
                    }
                }
            },
            onSuccess = { route ->
                Logger.d(TAG, "splash emit navigate route=$route")
                _navigateTo.value = route
            },
            onError = { error ->
                val fallbackRoute = if (AuthState.hasSession() && AuthState.hasAcceptedPrivacyAgreement()) {
                    "pages/conversationlist"
                } else {
                    "pages/login"
                }
                if (error is TimeoutCancellationException) {
                    // No server check is made here. The fallback uses only the local session and
                    // privacy flags.
                    Logger.e(TAG, "splash startup timeout, fallback route=$fallbackRoute", error)
                } else {
                    Logger.e(TAG, "splash startup failed, fallback route=$fallbackRoute", error)
                }
                _navigateTo.value = fallbackRoute
            },
        )
    }

    /**
     * Clearing the value stops the same route from being acted on twice.
     */
    fun onNavigated() {
        _navigateTo.value = null
    }

    private fun hasRealNickname(profile: UserProfile): Boolean {
        // All three fields are trimmed. For example, nickname " 5551234" with phone "5551234"
        // counts as no real nickname.
        val nickname = profile.nickname.trim()
        val phone = profile.phone.trim()
        val email = profile.email.trim()
        // A nickname equal to the phone or e-mail is a placeholder, not a real one
        return nickname.isNotBlank() && nickname != phone && nickname != email
    }

    /**
     * Walks the whole cause chain. It matches an HttpException with code 401, or a message
     * containing "http 401" or "unauthorized" in any case. A null error returns false.
     */
    private fun isUnauthorizedError(error: Throwable?): Boolean {
        var current = error
        while (current != null) {
            if (current is HttpException && current.code() == 401) return true
            val message = current.message.orEmpty().lowercase()
            if (message.contains("http 401") || message.contains("unauthorized")) return true
            current = current.cause
        }
        return false
    }

    // Like runCatching, but rethrows cancellation so the startup timeout still propagates
    private suspend fun <T> startupRunCatching(block: suspend () -> T): Result<T> {
        return try {
            Result.success(block())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
}
