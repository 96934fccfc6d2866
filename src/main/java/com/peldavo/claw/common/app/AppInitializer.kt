/*
 * Brings up the process-wide singletons in a fixed order, then starts analytics, push, IM and the
 * React Native warm-up only once a privacy agreement is recorded. init keeps the Application so
 * onPrivacyAgreementAccepted can rerun the same gated path later. A double-checked flag limits the
 * SDK block to one run per process, while component toggling and badge setup repeat on every
 * consenting call. Startup IM login runs on a background scope and retries once with a refreshed
 * UserSig when the failure looks signature-related.
 */
package com.peldavo.claw.common.app

import android.app.Application

import com.peldavo.claw.R
import com.peldavo.claw.common.analytics.AcAnalyticsRuntime
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.i18n.LanguageManager
import com.peldavo.claw.common.log.Logger
import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.common.network.im.IMClient
import com.peldavo.claw.common.network.im.push.IMPushManager
import com.peldavo.claw.common.notification.badge.AppIconBadgeManager
import com.peldavo.claw.common.rn.RNManager
import com.peldavo.claw.common.storage.ApiCacheManager
import com.peldavo.claw.common.storage.PreferenceManager
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.features.auth.InstallStateGuard

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object AppInitializer {
    private const val TAG = "AppInitializer"

    /**
     * Set by init. Until then, onPrivacyAgreementAccepted returns without doing anything.
     */
    @Volatile
    private var application: Application? = null

    /**
     * Volatile so the unsynchronized first check sees a write made by another thread.
     */
    @Volatile
    private var privacyAwareSdkInitialized = false

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, and nothing here cancels
     * it.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 初始化应用基础能力，并按隐私同意状态决定是否初始化第三方 SDK。 */
    fun init(app: Application) {
        application = app
        Logger.init(app)
        PreferenceManager.init(app)
        ApiCacheManager.init(app)
        LanguageManager.init(app)
        L10n.init(app)
        AppEnv.init(app)
        AppConfig.init()
        AuthState.initStorage()
        // 处理安装后清理残留的登录态，以及用户同意隐私协议后初始化 SDK 的启动流程。
        InstallStateGuard.clearRestoredSessionIfNeeded(app)
        initializePrivacyAwareSdksIfAllowed(app)
    }

    /** 用户刚同意隐私协议后补齐 SDK 初始化。 */
    fun onPrivacyAgreementAccepted() {
        val app = application ?: return
        initializePrivacyAwareSdksIfAllowed(app)
    }

    /** 只有隐私同意存在时才初始化必须延后拉起的第三方统计、推送和 IM。 */
    private fun initializePrivacyAwareSdksIfAllowed(app: Application) {
        if (!AuthState.hasAcceptedPrivacyAgreement()) {
            // Without consent the components are disabled explicitly, not just left alone.
            PrivacyAwareThirdPartyComponents.setEnabled(app, false)
            return
        }
        // 先打开 Provider 处理开关，再手动触发必须晚于同意初始化的组件。
        PrivacyAwareThirdPartyComponents.setEnabled(app, true)
        PrivacyAwareThirdPartyComponents.triggerEnabledProviders(app)
        // Runs on every consenting call because it sits before the one-time check.
        AppIconBadgeManager.init(app)
        if (privacyAwareSdkInitialized) return
        // Only the thread that flips the flag continues. The flag is set before the SDK calls, so
        // an init that throws below is not retried.
        synchronized(this) {
            if (privacyAwareSdkInitialized) return
            privacyAwareSdkInitialized = true
        }
        RNManager.warmUp(app)
        AcAnalyticsRuntime.install(app)
        IMClient.init(app)
        IMPushManager.init(app)
        // Mock mode or a missing session skips startup IM login, which runs off the calling
        // thread.
        if (!AppConfig.isMockMode() && AuthState.hasSession()) {
            appScope.launch {
                loginImSafelyOnStartup()
            }
        }
    }

    /** 同意隐私协议后按本地 IM 登录态恢复消息连接。 */
    private suspend fun loginImSafelyOnStartup() {
        val currentUserId = AuthState.userId()
        if (currentUserId.isBlank()) return
        var userSig = AuthState.userSig()
        // A missing cached signature is fetched once. A non-blank result is saved with the
        // existing token, so later starts reuse it.
        if (userSig.isBlank()) {
            runCatching {
                ApiProvider.apiService.getUserSig(currentUserId)
            }.onSuccess { latestUserSig ->
                if (latestUserSig.isNotBlank()) {
                    AuthState.saveSession(AuthState.token(), currentUserId, latestUserSig)
                    userSig = latestUserSig
                }
            }.onFailure { error ->
                Logger.e(TAG, L10n.text(R.string.log_startup_get_usersig_failed), error)
            }
        }
        // Still blank after a failed or empty fetch, so IM stays logged out.
        if (userSig.isBlank()) return
        runCatching {
            IMClient.login(currentUserId, userSig)
        }.onFailure { error ->
            Logger.e(TAG, L10n.text(R.string.log_startup_im_login_failed), error)
            // Only signature-related failures get one refresh-and-retry. Other errors are just
            // logged.
            if (!isIllegalUserSigError(error)) return
            runCatching {
                ApiProvider.apiService.getUserSig(currentUserId)
            }.onSuccess { latestUserSig ->
                if (latestUserSig.isBlank()) return@onSuccess
                // The fresh signature is persisted even if the retry login then fails.
                AuthState.saveSession(AuthState.token(), currentUserId, latestUserSig)
                runCatching {
                    IMClient.login(currentUserId, latestUserSig)
                }.onFailure { retryError ->
                    Logger.e(TAG, L10n.text(R.string.log_im_login_retry_failed), retryError)
                }
            }.onFailure { usersigError ->
                Logger.e(TAG, L10n.text(R.string.log_refresh_usersig_failed), usersigError)
            }
        }
    }

    /** 判断 IM 登录错误是否来自 UserSig 失效。 */
    private fun isIllegalUserSigError(throwable: Throwable): Boolean {
        val message = throwable.message.orEmpty()
        // Plain substring test on the message. "invalid usersig" matches through the
        // case-insensitive check, while a null message becomes empty and never matches.
        return message.contains("70003") || message.contains("UserSig", ignoreCase = true)
    }
}
